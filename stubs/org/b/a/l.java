// Thin stand-in under the obfuscated name, handing on to org.joda.time.Instant.
package org.b.a;

import java.util.Date;
import org.joda.time.Instant;

public final class l {
    final Instant x;
    l(Instant x) { this.x = x; }
    public l() { this(new Instant()); }
    public l(long ms) { this(new Instant(ms)); }
    public l(String iso) { this(new Instant(iso)); }
    public b_2 b() { return new b_2(x.toDateTime()); }
    public Date j() { return x.toDate(); }
    public String a(org.b.a.e.b f) { return x.toString(f.x); }
    public boolean a(l o) { return x.isBefore(o.x); }
    public boolean c(l o) { return x.isAfter(o.x); }
    @Override public String toString() { return x.toString(); }
}
