// Thin stand-in under the obfuscated name, handing on to org.joda.time.LocalTime.
package org.b.a;

import org.joda.time.LocalTime;

public final class o implements Comparable<o> {
    public static final o a = new o(LocalTime.MIDNIGHT);
    final LocalTime x;
    o(LocalTime x) { this.x = x; }
    public o(int hour, int minute) { this(new LocalTime(hour, minute)); }
    public o(long ms) { this(new LocalTime(ms)); }
    public o(n t) { this(t.x.toLocalTime()); }
    public static o a(String iso) { return new o(LocalTime.parse(iso)); }
    public static o a(String s, org.b.a.e.b f) { return new o(LocalTime.parse(s, f.x)); }
    public o b(int minutes) { return new o(x.plusMinutes(minutes)); }
    public b_2 e() { return new b_2(x.toDateTimeToday()); }
    public int a(o t) { return x.compareTo(t.x); }
    public boolean b(o t) { return x.isAfter(t.x); }
    public boolean c(o t) { return x.isBefore(t.x); }
    @Override public int compareTo(o t) { return x.compareTo(t.x); }
    @Override public boolean equals(Object t) { return t instanceof o && x.equals(((o) t).x); }
    @Override public int hashCode() { return x.hashCode(); }
    @Override public String toString() { return x.toString(); }
}
