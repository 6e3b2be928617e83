// Thin stand-in under the obfuscated name, handing on to org.apache.commons.io.IOUtils.
package org.a.a.b;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;

public final class e {
    public static void a(Closeable c) { IOUtils.closeQuietly(c); }
    public static int a(InputStream in, byte[] buf, int off, int len) throws IOException { return IOUtils.read(in, buf, off, len); }
}
