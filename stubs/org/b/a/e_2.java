// Thin stand-in under the obfuscated name, handing on to org.joda.time.DateTimeUtils.
package org.b.a;

import org.joda.time.DateTimeUtils;

public final class e_2 {
    public static long a() { return DateTimeUtils.currentTimeMillis(); }
}
