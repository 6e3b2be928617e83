// Thin stand-in under the obfuscated name, handing on to org.apache.commons.io.LineIterator.
package org.a.a.b;

import java.util.Iterator;
import org.apache.commons.io.LineIterator;

public final class f implements Iterator<String> {
    private final LineIterator x;
    f(LineIterator x) { this.x = x; }
    @Override public boolean hasNext() { return x.hasNext(); }
    @Override public String next() { return x.next(); }
}
