package devices;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The certificate of the HTTPS stand-in servers on loopback (CN=localhost, for localhost and
 * 127.0.0.1, in loopback.p12 beside this file): servers present it, and the run trusts it, as a
 * device trusts a server's real certificate.
 */
public final class Tls {
	private static final char[] PASSWORD = "loopback".toCharArray();
	private static SSLContext context;

	private Tls() {
	}

	/** The context that serves with the loopback certificate and trusts it; also the run's default. */
	public static synchronized SSLContext context() {
		if (context == null) {
			try (InputStream in = new FileInputStream("stubs/host/devices/loopback.p12")) {
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(in, PASSWORD);
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(store, PASSWORD);
				TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trust.init(store);
				context = SSLContext.getInstance("TLS");
				context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalStateException("No loopback certificate", e);
			}
		}
		SSLContext.setDefault(context);
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		return context;
	}
}
