// Thin stand-in under the obfuscated name, handing on to org.apache.commons.codec.digest.DigestUtils; kept for the
// licence check, which stays as written.
package org.a.a.a.b;

import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.codec.digest.DigestUtils;

public final class a {
    public static byte[] a(InputStream in) throws IOException { return DigestUtils.md5(in); }
    // The DSA message digest: SHA-1, the 160-bit digest that matches the 20-byte r and s.
    public static byte[] a(byte[] data) { return DigestUtils.sha1(data); }
}
