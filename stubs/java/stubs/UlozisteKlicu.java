/*
 * Stand-in for the phone's AndroidKeyStore, for runs under Robolectric, which has none: a JCA
 * provider of that name with only what MainActivity calls. Its KeyStore answers load(null),
 * containsAlias, deleteEntry and getKey; its "EC" KeyPairGenerator takes the KeyGenParameterSpec
 * (alias and curve), makes a real key pair with the JDK's EC and keeps it under that alias.
 * The start and the tests install it, as the phone's system does before the app runs.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UlozisteKlicu extends Provider {
    private static final String NAZEV = "AndroidKeyStore";

    /** The key pairs by alias; only the private key is handed out through the KeyStore. */
    private final Map<String, KeyPair> klice = new ConcurrentHashMap<>();

    private UlozisteKlicu() {
        super(NAZEV, "1.0", "Stand-in for the device's AndroidKeyStore");
        putService(new Service(this, "KeyStore", NAZEV, Uloziste.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parametr) {
                return new Uloziste();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parametr) {
                return new Generator();
            }
        });
    }

    /** Puts an empty keystore in place, as a freshly set-up phone has. */
    public static void instaluj() {
        Security.removeProvider(NAZEV);
        Security.addProvider(new UlozisteKlicu());
    }

    private final class Uloziste extends KeyStoreSpi {
        @Override public void engineLoad(InputStream vstup, char[] heslo) {}
        @Override public boolean engineContainsAlias(String alias) { return klice.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { klice.remove(alias); }

        @Override
        public Key engineGetKey(String alias, char[] heslo) {
            KeyPair par = klice.get(alias);
            return par == null ? null : par.getPrivate();
        }

        @Override public boolean engineIsKeyEntry(String alias) { return klice.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(klice.keySet()); }
        @Override public int engineSize() { return klice.size(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate certifikat) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public void engineSetKeyEntry(String alias, Key klic, char[] heslo, Certificate[] retez) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] klic, Certificate[] retez) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certifikat) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream vystup, char[] heslo) {
            throw new UnsupportedOperationException();
        }
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec parametry, SecureRandom nahoda)
                throws InvalidAlgorithmParameterException {
            if (!(parametry instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
            spec = (KeyGenParameterSpec) parametry;
        }

        @Override
        public void initialize(int bity, SecureRandom nahoda) {
            throw new UnsupportedOperationException("KeyGenParameterSpec expected");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            try {
                // The JDK's own EC, never this provider: it is added after the system's ones.
                KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
                ec.initialize(spec.getAlgorithmParameterSpec());
                KeyPair par = ec.generateKeyPair();
                klice.put(spec.getKeystoreAlias(), par);
                return par;
            } catch (Exception e) {
                throw new ProviderException(e);
            }
        }
    }
}
