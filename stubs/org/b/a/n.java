// Thin stand-in under the obfuscated name, handing on to org.joda.time.LocalDateTime.
package org.b.a;

import java.util.Date;
import org.joda.time.LocalDateTime;

public final class n {
    final LocalDateTime x;
    n(LocalDateTime x) { this.x = x; }
    public n() { this(new LocalDateTime()); }
    public n(long ms) { this(new LocalDateTime(ms)); }
    public static n a(String s, org.b.a.e.b f) { return new n(LocalDateTime.parse(s, f.x)); }
    public b_2 a() { return new b_2(x.toDateTime()); }
    public String a(org.b.a.e.b f) { return x.toString(f.x); }
    public int a(n o) { return x.compareTo(o.x); }
    public boolean b(n o) { return x.isAfter(o.x); }
    public boolean c(n o) { return x.isBefore(o.x); }
    public n b(int days) { return new n(x.plusDays(days)); }
    public n c(int minutes) { return new n(x.plusMinutes(minutes)); }
    public n d(int millis) { return new n(x.minusMillis(millis)); }
    public m e() { return new m(x.toLocalDate()); }
    public o f() { return new o(x.toLocalTime()); }
    public Date g() { return x.toDate(); }
    @Override public boolean equals(Object o) { return o instanceof n && x.equals(((n) o).x); }
    @Override public int hashCode() { return x.hashCode(); }
    @Override public String toString() { return x.toString(); }
}
