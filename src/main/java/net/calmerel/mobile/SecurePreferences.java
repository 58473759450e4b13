/*
 * Keeps one private SharedPreferences file. put draws a fresh IV, encrypts the value and stores it
 * under storedName(key). getString maps the key the same way, reads the entry and decrypts it.
 * Both directions use the same AES key and the same stored layout: the IV, then the cipher text,
 * Base64-encoded without line breaks.
 */
package net.calmerel.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values, and with encryptKeys their names too, are stored AES-encrypted
 * with a key derived from secureKey. Names take a fixed IV, so that the same name always gives
 * the same stored name; values take a random one, stored in front of the cipher text.
 */
public class SecurePreferences {

    /**
     * PKCS5 padding rounds plain text up to whole 16-byte blocks and adds a full block when the
     * length is already a multiple. So "alice" (5 bytes) gives 16 cipher bytes, 32 with the IV,
     * and 44 Base64 characters.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Equals the AES block size. decrypt takes exactly this many leading bytes as the IV, so
     * encrypt and decrypt must keep using the same constant.
     */
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    /**
     * Holds the 32-byte SHA-256 digest, so the cipher runs as AES-256. Inside put, the parameter
     * named key hides this field, but encrypt and decrypt still read the field.
     */
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            // The same secureKey string always yields the same AES key, so stored entries read
            // back only with that exact string.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(digest, "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String key, String value) {
        byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call means storing the same value twice gives different stored text.
        new SecureRandom().nextBytes(iv);
        // A null value fails in encrypt with a NullPointerException before anything is written.
        preferences.edit().putString(storedName(key), encrypt(value, iv)).apply();
    }

    public String getString(String key) {
        // The lookup finds the entry only because storedName gives the same output for the same
        // name on every call.
        String stored = preferences.getString(storedName(key), null);
        // A wrong key or altered cipher text makes doFinal throw a GeneralSecurityException, which
        // reaches the caller as an IllegalStateException.
        return stored == null ? null : decrypt(stored);
    }

    private String storedName(String name) {
        // When encryptKeys is false, names are stored as given.
        return encryptKeys ? encrypt(name, new byte[IV_LENGTH]) : name;
    }

    private String encrypt(String text, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // copyOf places the IV at the front and sizes the array for the cipher text, which the
            // next line copies in after it.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            // Decrypts only the bytes after the IV, using the same offset that encrypt wrote them
            // at.
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
