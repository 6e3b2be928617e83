// Thin stand-in for android.net.http.AndroidHttpClient (gone from API 35), handing on to Apache's DefaultHttpClient
// (the classic API, which the Android runtime's own org.apache.http classes also carry, so it runs under Robolectric).
package android.net.http;

import java.io.IOException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
    private final DefaultHttpClient x;
    private AndroidHttpClient(DefaultHttpClient x) { this.x = x; }
    // As the Android class: the given user agent, 60 s timeouts, redirects not followed.
    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        HttpClientParams.setRedirecting(params, false);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return new AndroidHttpClient(new DefaultHttpClient(params));
    }
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException { return x.execute(target, request, context); }
    public void close() { x.getConnectionManager().shutdown(); }
}
