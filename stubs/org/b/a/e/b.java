// Thin stand-in under the obfuscated name, handing on to org.joda.time.format.DateTimeFormatter.
package org.b.a.e;

import org.joda.time.format.DateTimeFormatter;

public final class b {
    public final DateTimeFormatter x;
    b(DateTimeFormatter x) { this.x = x; }
}
