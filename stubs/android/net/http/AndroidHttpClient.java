// Thin stand-in for android.net.http.AndroidHttpClient (gone from API 35), handing on to Apache httpclient 4.5.
package android.net.http;

import java.io.IOException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
    private final CloseableHttpClient x;
    private AndroidHttpClient(CloseableHttpClient x) { this.x = x; }
    // As the Android class: the given user agent, 60 s timeouts, redirects not followed.
    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent).disableRedirectHandling()
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(60000).setSocketTimeout(60000).build()).build());
    }
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException { return x.execute(target, request, context); }
    public void close() { try { x.close(); } catch (IOException e) { throw new java.io.UncheckedIOException(e); } }
}
