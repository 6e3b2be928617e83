package uk.co.oblero.onelan.player.h7tmp;

import android.net.http.AndroidHttpClient;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import uk.co.oblero.onelan.player.Device;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PathsScratchTest {
    @Test
    public void paths() throws Exception {
        Device.app();
        Thread t = new Thread(() -> {
            try {
                AndroidHttpClient c = AndroidHttpClient.newInstance(System.getProperty("http.agent"));
                System.out.println("RESP " + c.execute(new HttpHost("127.0.0.1", 9, "http"), new HttpGet("http://127.0.0.1:9/x"), new org.apache.http.protocol.BasicHttpContext()).getStatusLine());
            } catch (Throwable e) {
                e.printStackTrace(System.out);
            }
        });
        t.start(); t.join();
    }
}
