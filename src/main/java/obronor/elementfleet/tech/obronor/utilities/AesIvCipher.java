/*
 * Encrypts strings with AES under the shared key in SplashScreenActivity.encryptionKey, carries
 * the ciphertext as uppercase hex, and reverses both steps to decrypt. encryptString passes the
 * text bytes through encryptWithIv and then bytesToHex; decryptString runs hexToBytes and then
 * decryptBytes. Both directions read the key from SplashScreenActivity, so that key must be set
 * before either public method runs, and it must be the same for both directions. The static key
 * field is overwritten on each encryption and is shared by every caller.
 */
package obronor.elementfleet.tech.obronor.utilities;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import obronor.elementfleet.tech.obronor.SplashScreenActivity;

public class AesIvCipher {

	static SecureRandom random;
	static SecretKeySpec key;
	static int saltSize = 32;

	private static byte[] encryptWithIv(byte[] key, byte[] plaintext) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// Keeps the spec in the static field, so after any encryption it holds the last key used.
		AesIvCipher.key = new SecretKeySpec(key, "AES");
		// The bare "AES" name leaves the mode and padding to the provider's default; decryptBytes
		// asks for the same name so that both sides agree.
		Cipher cipher = Cipher.getInstance("AES");
		byte[] iv = new byte[cipher.getBlockSize()];
		random = new SecureRandom();
		byte[] salt = new byte[saltSize];
		random.nextBytes(salt);
		random.nextBytes(iv);
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, AesIvCipher.key);
		return cipher.doFinal(plaintext);
	}

	private static byte[] decryptBytes(byte[] encrypted) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher cipher = Cipher.getInstance("AES");
		byte[] iv = new byte[cipher.getBlockSize()];
		IvParameterSpec ivspec = new IvParameterSpec(iv);
		// Decrypts under the same shared key that encryptString uses; ciphertext made under
		// another key either throws or yields garbage bytes.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SplashScreenActivity.encryptionKey, "AES"));
		byte[] recoveredBytes = cipher.doFinal(encrypted);
		String recovered = new String(recoveredBytes, "UTF-8");
		return recoveredBytes;
	}

	public static String encryptString(String key, String text) throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		// getBytes uses the platform default charset, which matches the new String in
		// decryptString, so the text survives the round trip.
		byte[] encrypted = encryptWithIv(SplashScreenActivity.encryptionKey, text.getBytes());
		return bytesToHex(encrypted);
	}

	public static String decryptString(String key, String text) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		byte[] decrypted = decryptBytes(hexToBytes(text));
		return new String(decrypted);
	}

	/**
	 * Reads two hex digits per byte, in either case; an odd trailing character is dropped, and a
	 * non-hex pair throws NumberFormatException. Example: "0AFF" gives 10 and 255, and byteValue
	 * turns 255 into -1.
	 */
	public static byte[] hexToBytes(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		return result;
	}

	/**
	 * A null array gives an empty string, and an empty array also gives an empty string; otherwise
	 * the result is exactly twice the array length.
	 */
	public static String bytesToHex(byte[] data) {
		if (data == null) {
			return "";
		}

		int len = data.length;
		StringBuffer buff = new StringBuffer(len * 2);

		for (int i = 0; i < len; i++) {
			appendHex(buff, data[i]);
		}

		return buff.toString();
	}

	private static final String HEX = "0123456789ABCDEF";

	private static void appendHex(StringBuffer sb, byte b) {
		// The mask is needed because >> sign-extends negative bytes. For b = -1 (0xFF), b >> 4 is
		// -1, and -1 & 0x0f is 15, so the result is "FF".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

}
