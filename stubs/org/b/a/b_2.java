// Thin stand-in under the obfuscated name, handing on to org.joda.time.DateTime.
package org.b.a;

import org.joda.time.DateTime;

public final class b_2 {
    final DateTime x;
    b_2(DateTime x) { this.x = x; }
    public b_2(long ms) { this(new DateTime(ms)); }
    public b_2(long ms, f_2 zone) { this(new DateTime(ms, zone.x)); }
    public static b_2 a() { return new b_2(DateTime.now()); }
    public long c() { return x.getMillis(); }
    public b_2 a(int days) { return new b_2(x.plusDays(days)); }
    public b_2 c(int days) { return new b_2(x.minusDays(days)); }
    public b_2 d(int minutes) { return new b_2(x.minusMinutes(minutes)); }
    public b_2 e(int seconds) { return new b_2(x.minusSeconds(seconds)); }
    public boolean a(b_2 o) { return x.isBefore(o.x); }
    public int b(b_2 o) { return x.compareTo(o.x); }
    public boolean c(b_2 o) { return x.isAfter(o.x); }
    public String a(String pattern) { return x.toString(pattern); }
    public String a(org.b.a.e.b f) { return x.toString(f.x); }
    public int h() { return x.getDayOfMonth(); }
    public m n_() { return new m(x.toLocalDate()); }
    public o e() { return new o(x.toLocalTime()); }
    public n m_() { return new n(x.toLocalDateTime()); }
    public l o_() { return new l(x.toInstant()); }
    @Override public String toString() { return x.toString(); }
}
