/*
 * Stores string preferences encrypted with an AES-GCM key and checked with an HMAC-SHA256 key,
 * both generated and held in the Android Keystore. Each entry takes two SharedPreferences slots.
 * The value, as Base64 of IV followed by ciphertext, sits under the key encoded once, and the MAC
 * of those same bytes sits under the key encoded twice. getInstance creates the keys for the
 * process-wide instance, and getString checks the MAC before decrypting. Failures in getString or
 * putString are swallowed, giving the default or no write.
 */
package com.ralrerio.gcclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SecurePrefs {
    private final Context appContext;
    private static SecurePrefs instance;

    private SecurePrefs(Context context) {
        this.appContext = context.getApplicationContext();
    }
    /**
     * Shifts each character up by 17, or down by 78 when the shift would reach 127 or more, then
     * steps past backslash and double quote. So 'a' (97) becomes 'r' (114) and 'z' (122) becomes
     * ',' (44). 'K' (75) would become a backslash, so it becomes ']' (93). Applying the encoding
     * twice gives the name of the MAC slot.
     */
    private String encodeKey(String key) {
        StringBuilder encoded = new StringBuilder();
        int j;

        for (char ch : key.toCharArray()) {
            j = ch + 17;
            if (j >= 127) {
                j = ch - 78;
            }
            if (j == '\\' || j == '\"') {
                j++;
            }
            encoded.append((char) j);
        }

        return encoded.toString();
    }

    /**
     * Generates each key only if its alias is absent, so repeat calls keep the existing keys and
     * values stored under them stay readable.
     */
    private void createKeys() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);

        if (!ks.containsAlias("SecuredPrefsKey")) {
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
                    "SecuredPrefsKey",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build();

            KeyGenerator keygen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keygen.init(spec);
            keygen.generateKey();
        }
        if (!ks.containsAlias("SecuredPrefsHmacKey")) {
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
            KeyGenParameterSpec hmacSpec = new KeyGenParameterSpec.Builder(
                    "SecuredPrefsHmacKey",
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .build();
            keyGen.init(hmacSpec);
            keyGen.generateKey();
        }
    }

    private SecretKey getAesKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException{
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return (SecretKey) keyStore.getKey("SecuredPrefsKey", null);
    }

    private SecretKey getHmacKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return (SecretKey) keyStore.getKey("SecuredPrefsHmacKey", null);
    }

    public static synchronized SecurePrefs getInstance(Context context) {
        if (instance == null) {
            // The first caller's context fixes the instance for the whole process. The instance is
            // assigned before createKeys, and a key creation failure is caught, so the instance is
            // still returned. Later get and put calls then end in their own catch blocks.
            SecurePrefs sp = instance = new SecurePrefs(context);
            try {
                sp.createKeys();
            }
            catch(Exception e) {
            }
        }
        return instance;
    }

    public String getString(String key, String defaultValue) {
        try {
            key = encodeKey(key);
            SharedPreferences prefs = this.appContext.getSharedPreferences("com.welvelia.androidtv.wtgclient_secured_prefs", Context.MODE_PRIVATE);
            String valueB64AES = prefs.getString(key, null);
            // The MAC is stored under the key encoded twice, so value and MAC never share a name.
            // This must stay the same as putString and removeKey.
            String mac64Hmac = prefs.getString(encodeKey(key), null);
            if (valueB64AES == null || mac64Hmac == null)
                return defaultValue;
            // Both Base64 flag sets must match those in putString, or decoding fails and the
            // default is returned.
            byte[] encryptedData = Base64.decode(valueB64AES, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            byte[] storedHmac = Base64.decode(mac64Hmac, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            // Verify HMAC
            Mac hmacCheck = Mac.getInstance("HmacSHA256");
            hmacCheck.init(getHmacKey());
            byte[] calculatedHmac = hmacCheck.doFinal(encryptedData);
            // The MAC covers the IV and ciphertext together, exactly the bytes putString signed.
            if (!Arrays.equals(storedHmac, calculatedHmac)) {
                return defaultValue;
            }
            // Decrypt if HMAC verified
            byte[] iv = Arrays.copyOfRange(encryptedData, 0, 12);
            byte[] ciphertext = Arrays.copyOfRange(encryptedData, 12, encryptedData.length);
            Cipher cipher = Cipher.getInstance(ENCRYPT_ALGORITHM + "/" + ENCRYPT_BLOCK_MODE + "/" + ENCRYPT_PADDING);
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, getAesKey(), spec);
            byte[] plaintext = cipher.doFinal(ciphertext);
            return new String(plaintext, StandardCharsets.UTF_8);
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public void putString(String key, String value) {
        try {
            key = encodeKey(key);
            SecretKey aesKey = getAesKey();
            SecretKey hmacKey = getHmacKey();
            Cipher cipher_aes = Cipher.getInstance(ENCRYPT_ALGORITHM + "/" + ENCRYPT_BLOCK_MODE + "/" + ENCRYPT_PADDING);
            // No IV is passed, so the keystore generates a fresh one for each write, and getIV
            // returns it for storing.
            cipher_aes.init(Cipher.ENCRYPT_MODE, aesKey);
            byte[] iv = cipher_aes.getIV();
            byte[] ciphertext = cipher_aes.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] valueData = new byte[iv.length + ciphertext.length];
            System.arraycopy(iv, 0, valueData, 0, iv.length);
            System.arraycopy(ciphertext, 0, valueData, iv.length, ciphertext.length);
            String valueB64AES = Base64.encodeToString(valueData, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

            Mac hmac_data = Mac.getInstance("HmacSHA256");
            hmac_data.init(hmacKey);
            String mac64Hmac = Base64.encodeToString(hmac_data.doFinal(valueData), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

            SharedPreferences prefs = this.appContext.getSharedPreferences("com.welvelia.androidtv.wtgclient_secured_prefs", Context.MODE_PRIVATE);
            // The value and its MAC go in one edit so both are applied together. apply updates
            // memory at once and writes to disk in the background.
            prefs.edit().putString(key, valueB64AES).putString(encodeKey(key), mac64Hmac).apply();
        } catch (Exception e) {
        }
    }
    /**
     * Unlike get and put, this has no catch. It removes both slots of the entry, and a missing key
     * is not an error.
     */
    public void removeKey(String key) {
        key = encodeKey(key);
        SharedPreferences prefs = this.appContext.getSharedPreferences("com.welvelia.androidtv.wtgclient_secured_prefs", Context.MODE_PRIVATE);
        prefs.edit().remove(key).remove(encodeKey(key)).apply();
    }

    private static final String ENCRYPT_BLOCK_MODE = "GCM";
    private static final String ENCRYPT_ALGORITHM = "AES";
    private static final String ENCRYPT_PADDING = "NoPadding";
}
