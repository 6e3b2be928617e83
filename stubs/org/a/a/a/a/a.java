// Thin stand-in under the obfuscated name, handing on to org.apache.commons.codec.binary.Hex.
package org.a.a.a.a;

import org.apache.commons.codec.binary.Hex;

public final class a {
    public static char[] a(byte[] data) { return Hex.encodeHex(data); }
}
