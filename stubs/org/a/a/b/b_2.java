// Thin stand-in under the obfuscated name, handing on to org.apache.commons.io.FileUtils; kept for the licence
// import screen, which stays as written.
package org.a.a.b;

import java.io.File;
import java.io.IOException;
import org.apache.commons.io.FileUtils;

public final class b_2 {
    public static String d(File f) throws IOException { return FileUtils.readFileToString(f); }
}
