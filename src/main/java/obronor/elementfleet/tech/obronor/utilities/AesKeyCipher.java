/*
 * Password-based AES for strings. Each call turns the password into a 256-bit AES key with
 * deriveKey, then encrypts or decrypts with that key, and the ciphertext travels as uppercase hex.
 * The key is derived again on every call and is never stored, so decryptString undoes
 * encryptString only when it gets the same password.
 */
package obronor.elementfleet.tech.obronor.utilities;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesKeyCipher {

	public static String encryptString(String key, String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Converts the password with the platform default charset, and decryptString does the
		// same, so both sides feed identical seed bytes into deriveKey.
		byte[] derivedKey = deriveKey(key.getBytes());
		byte[] encrypted = encryptWithKey(derivedKey, text.getBytes());
		return bytesToHex(encrypted);
	}

	public static String decryptString(String key, String text) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		byte[] derivedKey = deriveKey(key.getBytes());
		byte[] decrypted = decryptWithKey(derivedKey, hexToBytes(text));
		return new String(decrypted);
	}

	/**
	 * Decryption depends on this method returning the same bytes for the same password. That is
	 * why the generator is seeded with the password before the key generator draws from it.
	 */
	private static byte[] deriveKey(byte[] key) throws NoSuchAlgorithmException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		SecureRandom sr = SecureRandom.getInstance("SHA1PRNG", new PrngProvider());
		sr.setSeed(key);
		// 256 sets the key size in bits, so getEncoded returns 32 bytes.
		kgen.init(256, sr);
		SecretKey skey = kgen.generateKey();
		return skey.getEncoded();
	}

	private static byte[] encryptWithKey(byte[] key, byte[] plaintext) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		// The bare "AES" name leaves the mode and padding to the provider's default, and
		// decryptWithKey uses the same name so that the two stay in step.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		return cipher.doFinal(plaintext);
	}

	private static byte[] decryptWithKey(byte[] key, byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		byte[] original = cipher.doFinal(encrypted);
		return original;
	}

	/**
	 * Two hex digits make each byte, in either case; an odd last character is ignored. For
	 * example, "7F80" gives 127 and -128.
	 */
	public static byte[] hexToBytes(String hexString) {
		int len = hexString.length() / 2;
		byte[] result = new byte[len];
		for (int i = 0; i < len; i++)
			result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
		return result;
	}

	/**
	 * Null input gives an empty string. Otherwise each byte becomes two uppercase digits, so 3
	 * bytes give 6 characters.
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
		// The & 0x0f undoes the sign extension of >> on negative bytes: the byte -128 (0x80) gives
		// "80".
		sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
	}

}
