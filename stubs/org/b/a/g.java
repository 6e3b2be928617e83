// Thin stand-in under the obfuscated name, handing on to org.joda.time.Duration.
package org.b.a;

import org.joda.time.Duration;

public final class g {
    final Duration x;
    private g(Duration x) { this.x = x; }
    public g(long ms) { this(new Duration(ms)); }
    public g(long start, long end) { this(new Duration(start, end)); }
    public static g a(String iso) { return new g(Duration.parse(iso)); }
    public long a() { return x.getMillis(); }
    public int a(g o) { return x.compareTo(o.x); }
    @Override public String toString() { return x.toString(); }
}
