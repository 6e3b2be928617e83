/*
 * Turns a hyphenated Base32 product key into a short Base64 string, built from five decoded bytes
 * that are rotated and XORed using the first decoded byte.
 */
package uk.co.oblero.onelan.player.Service.licensing;

import android.util.Base64;

import java.util.Locale;

public class ProductKeyDeriver {

	private static final int[] xorKey = new int[] {};

	public static String deriveKey(String productKey) {

		productKey = productKey.replaceAll("-", "").trim()
				.toLowerCase(Locale.UK);

		byte[] bytes = ActivationCodec.decodeBase32(productKey);

		if (bytes == null) {
			return null;
		}

		int firstByteOfb32 = ((int) bytes[0] & 0x000000ff);
		System.out.println("xorArrayOffset: " + firstByteOfb32);

		int offset = firstByteOfb32 % (productKey.length() - 1);

		byte[] product = new byte[5];
		for (int i = 0; i < product.length; i++) {
			product[i] = (byte) (bytes[(i + offset) % (bytes.length - 1)] ^ (byte) xorKey[firstByteOfb32]);
		}
		
		String key = Base64.encodeToString(product, Base64.DEFAULT);
		
		// Five bytes encode as eight Base64 characters ending in '=', and DEFAULT appends a
		// newline, so dropping the last two leaves seven characters.
		return key.substring(0, key.length() - 2);
	}
}
