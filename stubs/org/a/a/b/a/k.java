// Thin stand-in under the obfuscated name, handing on to org.apache.commons.io.filefilter.TrueFileFilter.
package org.a.a.b.a;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

public final class k {
    public static final IOFileFilter b = TrueFileFilter.TRUE;
}
