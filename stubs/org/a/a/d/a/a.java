// Thin stand-in under the obfuscated name, handing on to org.apache.commons.net.ntp.NTPUDPClient.
package org.a.a.d.a;

import java.io.IOException;
import java.net.InetAddress;
import org.apache.commons.net.ntp.NTPUDPClient;

public final class a {
    private final NTPUDPClient x = new NTPUDPClient();
    public void a(int timeoutMs) { x.setDefaultTimeout(timeoutMs); }
    public d a(InetAddress host) throws IOException { return new d(x.getTime(host)); }
}
