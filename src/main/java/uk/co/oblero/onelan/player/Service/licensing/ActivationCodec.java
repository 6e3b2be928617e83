package uk.co.oblero.onelan.player.Service.licensing;

public class ActivationCodec {

	private final static char FORMAT_SEP_CHAR = '-';
	public final static String LICENSE_ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

		/* Define input and output alphabets. */
	private final static String VALID_ALPHABET = "ABCDEFGHJKLMNPRSTVWXYZ0123456789";

	public static byte[] decodeBase32( String src ) {
		assert null != src;
		
		if ( src.isEmpty() ) {
			return null;
		}

		int srcBits;
		int dstBytes;

		srcBits = 5;
		dstBytes = srcBits * src.length() / 8;

		/*
		 * Decoding starts from the end of the input buffer, thus all the
		 * indexes iDstByte and iBitsRemaining defined through that part of algorithm
		 * are used in converse order.
		 *
		 * iBitsRemaining points to the index of the most significant bit which hasn't
		 * been used yet. For example, let iBitsRemaining == 12:
		 * iLastDstByte
		 *      |
		 *     \/
		 * 01100010 11000000
		 *  bit 1      0
		 */

		byte[] dst = new byte[dstBytes];
		int iDstByte;
		int iBitsRemaining = 0;
		int iSrcSym;
		int iBuffer; // Buffer for calculated data

		iBuffer = 0;
		
		iSrcSym = src.length() - 1;
		iDstByte = 0;
		while ( true ) {
			iBuffer += VALID_ALPHABET.indexOf( src.charAt( iSrcSym ) ) << iBitsRemaining;
			iBitsRemaining += 5;

			if ( iBitsRemaining > 8 ) {
				/* A full byte is buffered: write it to the output */
				dst[dst.length - iDstByte - 1] = (byte) ( iBuffer & 0x00FF );
				iDstByte++;

				/* Reduce iBitsRemaining by byte length. We assume 8 bits per byte */
				iBuffer = iBuffer >> 8;
				iBitsRemaining -= 8;
			}

			if ( iSrcSym == 0 && iBitsRemaining == 8 ) {
				/* Map last data : output the rest of the bytes */
				dst[dst.length - iDstByte - 1] = (byte) ( iBuffer & 0x00FF );
				iDstByte++;
			}

			if ( iSrcSym == 0 ) {
				/* Done with last map */
				break;
			} else {
				iSrcSym--;
			}
		}
		return dst;
	}

	public static String normalize( String input ) {
		
		assert null != input;
		assert !input.isEmpty();

		String output = "";
		char[] chars = input.toUpperCase().toCharArray();
		for (char letter : chars) {
			switch (letter) {
				case 'I':	letter = '1'; break;
				case 'O':
				case 'Q':	letter = '0'; break;
				case 'U':	letter = 'V'; break;
			}
			if ( VALID_ALPHABET.indexOf(letter, 0) != -1 ) {
				output = output + letter;
			}
			
		}
		return output;
	}
}
