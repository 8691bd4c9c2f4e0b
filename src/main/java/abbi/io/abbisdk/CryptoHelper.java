/*
 * Derives an AES-128 key per instance from the first 16 bytes of a SHA-256 digest of the package
 * name, a semicolon and ANDROID_ID. It then encrypts and decrypts strings in CBC mode with PKCS5
 * padding. encrypt prepends a fresh random IV to each cipher text and decrypt reads it back from
 * the first 16 bytes, so both sides need the same key and the same layout.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the SDK's stored strings with AES. The key is derived from the app package and the
 * device's ANDROID_ID, so stored text reads back only on the same install. The output is Base64 of
 * a random 16-byte IV followed by the cipher text.
 */
public class CryptoHelper {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public CryptoHelper(Context context) {
        SecretKeySpec derived = null;
        try {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String seed = context.getPackageName() + ";" + androidId;
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(UTF8));
            // Only digest bytes 0 to 15 are used, giving a 128-bit key; if any step above throws,
            // the key stays null and the cipher's init later throws to the caller.
            derived = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (Exception e) {
            Logger.error("CryptoHelper key " + e.getMessage());
        }
        this.key = derived;
    }

    public String encrypt(String plain) throws Exception {
        if (plain == null) {
            return null;
        }
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(UTF8));
        // Example: a 3-byte input pads to one 16-byte block, so out holds 16 + 16 = 32 bytes,
        // which Base64 turns into 44 characters.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public String decrypt(String encoded) throws Exception {
        if (encoded == null) {
            return null;
        }
        byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
    }
}
