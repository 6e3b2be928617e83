/*
 * Checks activation text made of a Checksum block followed by ActivationCode and SerialNumber
 * lines. verify lets LicenseParser reject the text first, then checks the checksum as a DSA
 * signature over the spaced, lowercased activation lines, and finally decodes the activation code
 * and compares the serial number inside it with Build.SERIAL. Each helper splits the text on
 * newlines by itself, so they share no state.
 */
package uk.co.oblero.onelan.player.Service.licensing;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.google.common.base.Strings;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import org.spongycastle.crypto.params.DSAParameters;
import org.spongycastle.crypto.params.DSAPublicKeyParameters;
import org.spongycastle.crypto.signers.DSASigner;
import org.spongycastle.jce.provider.BouncyCastleProvider;

import uk.co.oblero.onelan.playercommons.common.LogCategories;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import uk.co.oblero.onelan.player.Service.BuildVerifier;

public class ActivationVerifier {

	private static final String TAG = LogCategories.LogCategory.LICENSING.toString();
	
	private static final String Y_B64 = "";
	private static final String P_B64 = "";
	private static final String Q_B64 = "";
	private static final String G_B64 = "";
	
	private final Context context;
	private static final int[] xorKey = new int[] {};
	
	static {
		// Register the Bouncy Castle provider.
		java.security.Security.addProvider (new BouncyCastleProvider());
	}

	static final PlayerLogger settings = PlayerLogger.getInstance();
	
	public ActivationVerifier(Context context) {
		this.context = context;
	}
	
	/**
	 * Malformed text gives false rather than an exception; only a public key rejected by the
	 * signer escapes as GeneralSecurityException.
	 */
	public boolean verify(String activationText) throws GeneralSecurityException {
		
		LicenseParser parser = new LicenseParser();
		
		try {
			parser.parseFeatures(activationText);
		} catch (SecurityException e) {
			// Not valid input
			return false;
		}
		
		String checksum = extractChecksum(activationText);
		if ( checksum == null || checksum.isEmpty() ) {
			return false;
		}
		
		boolean verifySignature = verifySignature(normalizeActivationCode(activationText), checksum);
		if ( !verifySignature ) {
			return false;
		}
		
		String activationCode = extractActivationCode(activationText);
		if ( activationCode.isEmpty() ) {
			return false;
		}
		
		String serialNumber = Build.SERIAL;
		if (Strings.isNullOrEmpty(serialNumber)) {
			serialNumber = "unknown";
		}
		// A missing serial counts as "unknown", and that value is refused on builds that
		// BuildVerifier accepts.
		if (serialNumber.equalsIgnoreCase("unknown") && BuildVerifier.isVerifiedBuild(context)) {
			return false;
		}
		
		return verifyPayload(activationCode, serialNumber);
	}

	/**
	 * Returns the trimmed rest of the first line starting with SerialNumber in any case, or null
	 * if there is none; "serialnumber  AB12" gives "AB12".
	 */
	public String getSerialNumber(String text) {
		String serialNumber = null;
		
		String[] lines = text.split("\n");
		for (String line : lines) {
			if ( line.toUpperCase().startsWith("SerialNumber".toUpperCase())) {
				serialNumber = line.substring("SerialNumber".length()).trim();
				break;
			}
		}
		return serialNumber;
	}

	/**
	 * Collects lines from one starting with ActivationCode in any case up to a SerialNumber line,
	 * joined by single spaces, with "ActivationCode " removed.
	 */
	String extractActivationCode(String text) {
		StringBuilder activationCode = new StringBuilder();
		boolean isActivation = false;
		String[] lines = text.split("\n");
		for (String line : lines) {
			if ( line.toUpperCase().startsWith("ActivationCode".toUpperCase()) ) {
				isActivation = true;
			}
			if ( line.toUpperCase().startsWith("SerialNumber".toUpperCase()) ) {
				isActivation = false;
			}
			if ( isActivation ) {
				if ( activationCode.length() > 0 &&
						!activationCode.toString().endsWith(" ")) {
					activationCode.append(" ");
				}
				activationCode.append( line.replaceAll("ActivationCode ", ""));
			}
		}
		return activationCode.toString();
	}

	/**
	 * Verifies the DSA signature carried in the checksum against the
	 * activation code.
	 */
	public boolean verifySignature(String activationCode, String checksum) throws GeneralSecurityException {

		if (activationCode == null || checksum == null) {
			return false;
		}
		
		if (activationCode.length() <= 0 || checksum.length() <= 0) {
			return false;
		}
		
		
		byte[] bytes = toBytes(activationCode);		

		final DSASigner signer = new DSASigner();

		final BigInteger p = new BigInteger(1, Base64.decode(P_B64, Base64.DEFAULT));
		final BigInteger q = new BigInteger(1, Base64.decode(Q_B64, Base64.DEFAULT));
		final BigInteger g = new BigInteger(1, Base64.decode(G_B64, Base64.DEFAULT));
		final BigInteger y = new BigInteger(1, Base64.decode(Y_B64, Base64.DEFAULT));

	    try {
	    signer.init(false,
	             new DSAPublicKeyParameters(y, new DSAParameters(p,q,g)));
	    } catch (IllegalArgumentException e) {
	    	// The public key is rejected by the DSA parameter checks
	    	throw new InvalidKeyException(e.getMessage());
	    }

	    byte[] activationBytes = ActivationCodec.decodeBase32(ActivationCodec.normalize(checksum));
	    // 64 Base32 symbols give 64 × 5 / 8 = 40 bytes: r is the first 20 and s the next 20, both
	    // read unsigned, and any extra bytes are ignored.
	    if ( activationBytes == null || activationBytes.length < 40 ) {
	    	return false;
	    }
    	byte[] r = new byte[20];
    	byte[] s = new byte[20];
    	System.arraycopy(activationBytes, 0, r, 0, 20);
    	System.arraycopy(activationBytes, 20, s, 0, 20);
    	BigInteger r2 = new BigInteger(1, r);
    	BigInteger s2 = new BigInteger(1, s);
    	boolean verifySignature = signer.verifySignature(bytes, r2, s2);
		return verifySignature;
	}

	public byte[] toBytes(String activationCode) {
		
		byte[] bytes = org.a.a.a.b.a.a(activationCode.getBytes());
		
		return bytes;
	}

	public String normalizeActivationCode(String text) {
		StringBuilder activationCode = new StringBuilder();
		String[] lines = text.split("\n");
		boolean addLine = false;
		for (int i = 0; i < lines.length; i++) {
			// Unlike extractActivationCode, this match is case-sensitive, later SerialNumber lines
			// are kept, and the ActivationCode word stays in the text.
			if ( !addLine && lines[i].startsWith("ActivationCode")) {
				addLine = true;
			}
			if ( addLine ) {
				if ( activationCode.length() > 0 ) {
					activationCode.append(" ");
				}
				activationCode.append(lines[i].replace("\r", "").replaceAll("-", "")
						.toLowerCase());
			}
		}
		// An empty regex matches around every character, so this puts a space between all
		// characters and trim drops the outer ones: "ab" becomes "a b".
		String code = activationCode.toString().replaceAll("", " ");
		return code.trim();
	}
	
	public String extractChecksum(String text) {
		StringBuilder checksum = new StringBuilder();
		String[] lines = text.split("\n");
		// The first line is always taken as checksum text; later lines are joined with spaces
		// until one starts with ActivationCode.
		checksum.append( lines[0].replace("Checksum ", "").replace("\r", ""));
		for (int i = 1; i < lines.length; i++) {
			if ( lines[i].startsWith("ActivationCode")) {
				break;
			}
			checksum.append(" ").append(lines[i].replace("\r", ""));
		}
		return checksum.toString();
	}

	public boolean verifyPayload(String payload, String serialNumber) {
		
		byte[] bytes = ActivationCodec.decodeBase32(payload.replaceAll("-", ""));
		
		if ( bytes == null || bytes.length < 6 ) {
			return false;
		}
		
		byte[] scrambled = new byte[bytes.length];
		// The first byte, read as 0–255, is the starting xorKey index; each later byte uses the
		// next entry, wrapping after 255.
		int xor = ((int)bytes[0] & 0x000000ff);
		
		for (int i = 1; i < bytes.length; i++ ) {
			scrambled[i] = (byte) (bytes[i] ^ (byte)xorKey[xor]);
			xor++;
			if (xor > 255 ) {
				xor = 0;
			}
		}
		
		// Byte 5 holds the serial length and the serial starts at byte 6; for "AB12", byte 5 must
		// be 4 and bytes 6–9 must read "AB12", ignoring case.
		final int serialNumberLength = ((int)scrambled[5] & 0x000000ff);
		if ( serialNumberLength != serialNumber.length() ) {
			return false;
		}
		if ( serialNumberLength > scrambled.length - 6 ) {
			return false;
		}
		
		byte[] code = new byte[serialNumberLength];
		System.arraycopy(scrambled, 6, code, 0, serialNumberLength);
		int compareTo = serialNumber.compareToIgnoreCase(new String(code));
		if ( compareTo != 0 ) {
			return false;
		}
		
		return true;
	}
	
}
