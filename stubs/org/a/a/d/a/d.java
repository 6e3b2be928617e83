// Thin stand-in under the obfuscated name, handing on to org.apache.commons.net.ntp.TimeInfo.
package org.a.a.d.a;

import org.apache.commons.net.ntp.TimeInfo;

public final class d {
    private final TimeInfo x;
    d(TimeInfo x) { this.x = x; }
    public void a() { x.computeDetails(); }
    public Long b() { return x.getOffset(); }
    public long c() { return x.getReturnTime(); }
}
