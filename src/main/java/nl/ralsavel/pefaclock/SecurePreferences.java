package nl.ralsavel.pefaclock;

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
 * String values kept AES-encrypted in the named SharedPreferences. The AES key is the SHA-256 of
 * secureKey, so only a store opened with the same secureKey reads the values back. Each value gets
 * a random IV, stored in front of it. With encryptKeys the names are encrypted too, with a fixed
 * IV so that a name always maps to the same stored name.
 */
public class SecurePreferences {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8)), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            removeValue(key);
            return;
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, iv, value.getBytes(StandardCharsets.UTF_8));
        byte[] stored = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
        preferences.edit().putString(toStoredKey(key), Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
    }

    /**
     * The decrypted value, or null when the key is absent.
     */
    public String getString(String key) {
        String stored = preferences.getString(toStoredKey(key), null);
        if (stored == null) {
            return null;
        }
        byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
        byte[] iv = Arrays.copyOfRange(bytes, 0, IV_LENGTH);
        byte[] encrypted = Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length);
        return new String(crypt(Cipher.DECRYPT_MODE, iv, encrypted), StandardCharsets.UTF_8);
    }

    public boolean containsKey(String key) {
        return preferences.contains(toStoredKey(key));
    }

    public void removeValue(String key) {
        preferences.edit().remove(toStoredKey(key)).apply();
    }

    private String toStoredKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        byte[] encrypted = crypt(Cipher.ENCRYPT_MODE, new byte[IV_LENGTH], key.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private byte[] crypt(int mode, byte[] iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
