/*
 * Encrypts strings with AES-GCM under a 32-byte key that is derived once from a fixed passphrase
 * by SHA-256. The result is Base64 text that carries its own nonce. getKey computes the key on
 * first use and caches it in a shared static field. encrypt asks getKey for the key on every call,
 * draws a fresh 12-byte nonce, and puts that nonce in front of the ciphertext so a reader can
 * split the two again.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class AesGcmEncryptor {
    public static final SecureRandom RANDOM = new SecureRandom();
    public static byte[] key;
    public static boolean keyFailed;

    /**
     * Synchronized so that concurrent first calls compute the key only once. If the digest fails,
     * keyFailed is set, and later calls return null without trying again.
     */
    public static synchronized byte[] getKey() {
        if (key == null && !keyFailed) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                key = digest.digest("REPLACE_WITH_CHAT_KEY_PASSPHRASE"
                        .getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                keyFailed = true;
            }
        }
        return key;
    }

    public static String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        // A null input, a missing key or any cipher error all give null rather than an exception.
        byte[] keyBytes = getKey();
        if (keyBytes == null) {
            return null;
        }
        try {
            byte[] nonce = new byte[12];
            RANDOM.nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
            // GCM appends a 128-bit tag to the ciphertext. So a 5-byte UTF-8 input yields 12 + 5 +
            // 16 = 33 bytes before Base64.
            GCMParameterSpec spec = new GCMParameterSpec(128, nonce);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, spec);
            byte[] cipherText = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Output is the nonce followed by the ciphertext
            byte[] out = new byte[nonce.length + cipherText.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(cipherText, 0, out, nonce.length, cipherText.length);
            // NO_WRAP keeps the Base64 text on a single line with no line breaks.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        }
    }
}
