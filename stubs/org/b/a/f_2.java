// Thin stand-in under the obfuscated name, handing on to org.joda.time.DateTimeZone.
package org.b.a;

import java.util.TimeZone;
import org.joda.time.DateTimeZone;

public final class f_2 {
    final DateTimeZone x;
    private f_2(DateTimeZone x) { this.x = x; }
    public static f_2 a(TimeZone zone) { return new f_2(DateTimeZone.forTimeZone(zone)); }
}
