// Thin stand-in under the obfuscated name, handing on to org.joda.time.LocalDate.
package org.b.a;

import org.joda.time.LocalDate;

public final class m {
    final LocalDate x;
    m(LocalDate x) { this.x = x; }
    public m() { this(new LocalDate()); }
    public m(long ms) { this(new LocalDate(ms)); }
    public m(int year, int month, int day) { this(new LocalDate(year, month, day)); }
    public static m a() { return new m(LocalDate.now()); }
    public static m a(String s, org.b.a.e.b f) { return new m(LocalDate.parse(s, f.x)); }
    public m b(int days) { return new m(x.plusDays(days)); }
    public n a(o t) { return new n(x.toLocalDateTime(t.x)); }
    public b_2 b(o t) { return new b_2(x.toDateTime(t.x)); }
    public b_2 e() { return new b_2(x.toDateTimeAtStartOfDay()); }
    public int g() { return x.getDayOfWeek(); }
    @Override public String toString() { return x.toString(); }
}
