// Thin stand-in under the obfuscated name, handing on to org.apache.commons.io.FilenameUtils.
package org.a.a.b;

import org.apache.commons.io.FilenameUtils;

public final class c {
    public static String b(String path) { return FilenameUtils.getName(path); }
}
