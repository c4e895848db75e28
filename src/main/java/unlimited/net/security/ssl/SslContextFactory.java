/*
 * Wraps SSLContext creation so that callers deal with one checked exception, and hands out the
 * context's socket factory.
 */
package unlimited.net.security.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Makes TLS contexts from the given key and trust managers.
 */
public class SslContextFactory {

    /**
     * @return an initialised TLS context
     */
    public static SSLContext createContext(KeyManager[] keyManagers, TrustManager[] trustManagers,
            SecureRandom random) throws KeyManagementException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers or random source make the platform use its own
            // defaults.
            context.init(keyManagers, trustManagers, random);
            return context;
        } catch (NoSuchAlgorithmException e) {
            // A missing TLS algorithm is reported as a KeyManagementException with the original
            // cause attached.
            throw new KeyManagementException(e);
        }
    }

    public static SSLSocketFactory getSocketFactory(SSLContext context) {
        return context.getSocketFactory();
    }
}
