// Thin stand-in under the obfuscated name, handing on to org.joda.time.format.DateTimeFormat.
package org.b.a.e;

import org.joda.time.format.DateTimeFormat;

public final class a {
    public static b a(String pattern) { return new b(DateTimeFormat.forPattern(pattern)); }
}
