/*
 * STAND-IN for Android's hardware-backed "AndroidKeyStore" JCA provider, which Robolectric lacks.
 * Keys are plain SecretKeySpecs kept in one static in-memory map, so the default JDK providers can
 * use them for "AES/GCM/NoPadding" and "HmacSHA256". Test-only code.
 */
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class KeyStoreStandIn extends Provider {
    private static final long serialVersionUID = 1L;
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, SecretKeySpec> KEYS = new ConcurrentHashMap<>();

    public KeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore (tests only)");
        putService(new Service(this, "KeyStore", NAME, KeyStoreSpi.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new KeyStoreSpi(); }
        });
        for (String alg : new String[] {"AES", "HmacSHA256"}) {
            putService(new Service(this, "KeyGenerator", alg, KeyGeneratorSpi.class.getName(), null, null) {
                @Override public Object newInstance(Object param) { return new KeyGeneratorSpi(alg); }
            });
        }
    }

    /**
     * Registers the provider (appended after the default ones). Idempotent; a provider of the same
     * name left by another class loader (e.g. another Robolectric sandbox) is replaced, so the
     * installed provider always uses this class's key map.
     */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing instanceof KeyStoreStandIn) return;
        if (existing != null) Security.removeProvider(NAME);
        Security.addProvider(new KeyStoreStandIn());
    }

    /** Forgets all generated keys. */
    public static void reset() { KEYS.clear(); }

    public static final class KeyStoreSpi extends java.security.KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * This stub reports the time of the call, not the time the key was stored, unlike a real
         * keystore, which reports when the entry was created.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys are supported");
            // The stub keeps the raw key bytes, so getEncoded() on a key read back returns them.
            // Keys from the real AndroidKeyStore cannot be exported and return null there.
            KEYS.put(alias, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }

    public static final class KeyGeneratorSpi extends javax.crypto.KeyGeneratorSpi {
        private final String algorithm;
        private String alias;            // null: key is returned but not stored
        private int keySizeBits = 256;
        private SecureRandom random = new SecureRandom();

        public KeyGeneratorSpi(String algorithm) { this.algorithm = algorithm; }

        @Override protected void engineInit(SecureRandom r) { if (r != null) random = r; }
        @Override protected void engineInit(int keySize, SecureRandom r) { keySizeBits = keySize; engineInit(r); }
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            String a; int size;
            if (spec instanceof KeyGenParameterSpec) {
                a = ((KeyGenParameterSpec) spec).getKeystoreAlias();
                size = ((KeyGenParameterSpec) spec).getKeySize();
            } else {
                throw new InvalidAlgorithmParameterException("expected KeyGenParameterSpec, got " + spec);
            }
            if (a == null || a.isEmpty()) throw new InvalidAlgorithmParameterException("no keystore alias");
            if (size != -1 && (size <= 0 || size % 8 != 0)) throw new InvalidAlgorithmParameterException("bad key size " + size);
            // This stub takes only the alias and key size from the spec and ignores purposes,
            // block modes and padding, so a key may be used for any operation. The real keystore
            // rejects uses that the spec did not authorize.
            alias = a;
            keySizeBits = size == -1 ? 256 : size;
            engineInit(r);
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[keySizeBits / 8];
            random.nextBytes(bytes);
            SecretKeySpec key = new SecretKeySpec(bytes, algorithm);
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }
}
