/*
 * Stand-in for the device's Android Keystore on the JVM host, where no such provider exists:
 * stubs/java.security installs it for the tests and the start, as the platform installs its own
 * at process start. It serves the KeyStore type "AndroidKeyStore" as an in-memory PKCS12 store;
 * it generates no keys and makes no attestation, as on a device without a keystore.
 */
package robolectric.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class AndroidKeyStoreProvider extends Provider {

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    public static final class Spi extends KeyStoreSpi {
        private final KeyStore store;

        public Spi() throws Exception {
            store = KeyStore.getInstance("PKCS12");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            try {
                // Each load empties the in-memory store and ignores the stream and password,
                // unlike the Android Keystore, which keeps its entries across loads and rejects a
                // non-null stream or password.
                store.load(null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the Android Keystore is not stored to a stream");
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            try {
                return store.getKey(alias, password);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store.getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store.getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store.getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            call(() -> { store.setKeyEntry(alias, key, password, chain); return null; });
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            call(() -> { store.setKeyEntry(alias, key, chain); return null; });
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            call(() -> { store.setCertificateEntry(alias, cert); return null; });
        }

        @Override
        public void engineDeleteEntry(String alias) {
            call(() -> { store.deleteEntry(alias); return null; });
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(store::aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store.containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(store::size);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store.isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store.isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store.getCertificateAlias(cert));
        }

        private interface StoreCall<T> {
            T run() throws Exception;
        }

        private static <T> T call(StoreCall<T> storeCall) {
            try {
                return storeCall.run();
            } catch (Exception e) {
                // A failure of the inner PKCS12 store reaches callers as IllegalStateException,
                // where the Android Keystore reports KeyStoreException.
                throw new IllegalStateException(e);
            }
        }
    }
}
