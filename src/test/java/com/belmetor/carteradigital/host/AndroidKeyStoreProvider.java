/*
 * Registers a JCA provider named AndroidKeyStore with a KeyStore type and an RSA key pair
 * generator, both working on one static map from alias to key pair. The generator makes a pair
 * under the alias taken from its spec, puts it in the map and rewrites the file. The store reads
 * the file into the map only on its first load, then answers lookups from the map: the key entry
 * is the private key, and the chain is one certificate wrapping the public key. Every access to
 * the map holds the class lock, and reset empties it so that the next load reads the file again.
 */
package com.belmetor.carteradigital.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the device's "AndroidKeyStore" (Robolectric has none): RSA key pairs kept by alias
 * in memory, and in the file that the system property carteradigital.keystore names, when set, so
 * that a later start reads them. It touches no android class, because HostRunner registers it
 * outside Robolectric's sandbox; the key generator reads the alias from the KeyPairGeneratorSpec
 * or KeyGenParameterSpec through its getKeystoreAlias() and getKeySize().
 */
public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Insertion-ordered, so the aliases that are enumerated and saved follow the order in which
     * pairs were generated or read; Store and Generator instances all share it.
     */
    private static final Map<String, KeyPair> pairs = new LinkedHashMap<>();
    /**
     * After the first load, later loads skip the file, so they cannot overwrite pairs generated
     * since then with older ones.
     */
    private static boolean loaded;

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "RSA key pairs by alias, for tests and the start");
        // JCA builds these services by reflection from the class names, so Store and Generator
        // must stay public with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", Generator.class.getName());
    }

    /** Forgets the pairs; the next KeyStore.load reads the file again. */
    static synchronized void reset() {
        pairs.clear();
        loaded = false;
    }

    private static File file() {
        String path = System.getProperty("carteradigital.keystore");
        // An unset or empty property gives null: pairs then live only in memory, and save writes
        // nothing.
        return path == null || path.isEmpty() ? null : new File(path);
    }

    private static synchronized void load() throws Exception {
        if (loaded) return;
        // Set before the file is read, so a read that throws is not tried again by the next load.
        loaded = true;
        File file = file();
        if (file == null || !file.exists()) return;
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        for (String name : p.stringPropertyNames()) {
            // Each alias is stored as two properties; keying on the .public suffix visits every
            // alias once, for example "sesion.public" gives alias "sesion", whose private key is
            // read from "sesion.private".
            if (!name.endsWith(".public")) continue;
            String alias = name.substring(0, name.length() - ".public".length());
            // The X.509 and PKCS#8 specs match what getEncoded returns for RSA public and private
            // keys, which is the form save writes.
            pairs.put(alias, new KeyPair(
                    rsa.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(p.getProperty(name)))),
                    rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(p.getProperty(alias + ".private"))))));
        }
    }

    /**
     * Rewrites the whole file from the map, so a removed or replaced alias is gone from the file
     * too.
     */
    private static synchronized void save() {
        File file = file();
        if (file == null) return;
        Properties p = new Properties();
        for (Map.Entry<String, KeyPair> e : pairs.entrySet()) {
            p.setProperty(e.getKey() + ".public", Base64.getEncoder().encodeToString(e.getValue().getPublic().getEncoded()));
            p.setProperty(e.getKey() + ".private", Base64.getEncoder().encodeToString(e.getValue().getPrivate().getEncoded()));
        }
        // Creates any missing folders above the file before it is opened.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "AndroidKeyStore stand-in");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static synchronized KeyPair pair(String alias) {
        return pairs.get(alias);
    }

    /** The certificate of a pair: it only hands out the public key. */
    private static Certificate certificate(final PublicKey key) {
        // Its encoded form is the public key's bytes rather than a real certificate; callers are
        // expected to read getPublicKey.
        return new Certificate("X.509") {
            @Override public byte[] getEncoded() { return key.getEncoded(); }
            @Override public void verify(PublicKey k) { }
            @Override public void verify(PublicKey k, String provider) { }
            @Override public String toString() { return "AndroidKeyStore certificate " + key; }
            @Override public PublicKey getPublicKey() { return key; }
        };
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The stream and password are ignored; the pairs come from the property file instead.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {
            try {
                load();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        /**
         * Only the private key of a pair is returned, null for an unknown alias.
         */
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair p = pair(alias);
            return p == null ? null : p.getPrivate();
        }
        /**
         * A chain of exactly one certificate, or null when the alias is unknown.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[] { c };
        }
        @Override public Certificate engineGetCertificate(String alias) {
            KeyPair p = pair(alias);
            return p == null ? null : certificate(p.getPublic());
        }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Entries come only from the generator, so every direct set throws.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }
        @Override public void engineDeleteEntry(String alias) {
            // Removal and the rewrite of the file happen under one lock, as they do in the
            // generator.
            synchronized (AndroidKeyStoreProvider.class) {
                pairs.remove(alias);
                save();
            }
        }
        @Override public Enumeration<String> engineAliases() {
            synchronized (AndroidKeyStoreProvider.class) {
                // Enumerates a copy, so later generation or deletion does not disturb a caller
                // walking the aliases.
                return Collections.enumeration(new java.util.ArrayList<>(pairs.keySet()));
            }
        }
        @Override public boolean engineContainsAlias(String alias) { return pair(alias) != null; }
        @Override public int engineSize() {
            synchronized (AndroidKeyStoreProvider.class) {
                return pairs.size();
            }
        }
        @Override public boolean engineIsKeyEntry(String alias) { return pair(alias) != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Writes nothing; the file is already rewritten on each change.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        /**
         * Stays null until a spec is given; generateKeyPair refuses to run before that.
         */
        private String alias;
        /**
         * Kept at 2048 unless initialize(int) sets another size or a spec gives a positive one; a
         * spec reporting -1 keeps 2048.
         */
        private int size = 2048;

        @Override public void initialize(int keysize, SecureRandom random) {
            size = keysize;
        }
        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                // getMethod finds only public methods, so any spec class exposing public
                // getKeystoreAlias and getKeySize works; the int result arrives boxed as Integer.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                int s = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
                if (s > 0) size = s;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("not a KeyPairGeneratorSpec or KeyGenParameterSpec: " + params, e);
            }
        }
        @Override public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("no alias: initialize with a spec first");
            try {
                // Naming SunRsaSign keeps the request from ever resolving to this provider's own
                // RSA generator.
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                rsa.initialize(size);
                KeyPair pair = rsa.generateKeyPair();
                synchronized (AndroidKeyStoreProvider.class) {
                    // Generating again under an existing alias replaces its pair, both in the map
                    // and in the file.
                    pairs.put(alias, pair);
                    save();
                }
                return pair;
            } catch (Exception e) {
                // generateKeyPair cannot throw checked exceptions, so lookup and save failures are
                // wrapped.
                throw new RuntimeException(e);
            }
        }
    }
}
