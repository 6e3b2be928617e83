// Thin stand-in under the obfuscated name, handing on to org.apache.commons.lang3.StringUtils.
package org.a.a.c;

import org.apache.commons.lang3.StringUtils;

public final class a {
    public static String a(String text, String search, String replacement) { return StringUtils.replace(text, search, replacement); }
    public static String a(String[] parts, String separator) { return StringUtils.join(parts, separator); }
    public static boolean b(String s) { return StringUtils.isNumeric(s); }
}
