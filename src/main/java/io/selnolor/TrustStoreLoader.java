package io.selnolor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Loader for the bundled selnolor.io trust store.
 * This can be used for instantiating SSLSocketFactory that trusts the
 * selnolor.io certificates.
 *
 */
public class TrustStoreLoader {
	private static final Logger logger = Logger.getLogger(TrustStoreLoader.class.getName());
	private KeyStore certsStore;

	/**
	 * Load the trust store from given file.
	 *
	 * @param trustStore  file name pointing at trust store or null for default
	 *
	 * @throws IOException in case of I/O error such as inability to find or read
	 *   the trust store file
	 * @throws GeneralSecurityException in case certificates fail to load for any
	 *   other reason, such as corrupt file
	 */
	public TrustStoreLoader(String trustStore) throws IOException, GeneralSecurityException{
		// A null name becomes a null File, which selects the bundled store.
		this(trustStore == null ? null : new File(trustStore));
	}

	/**
	 * Load the trust store from given file.
	 *
	 * @param trustStore  file pointing at trust store or null for default
	 *
	 * @throws IOException in case of I/O error such as inability to find or read
	 *   the trust store file
	 * @throws GeneralSecurityException in case certificates fail to load for any
	 *   other reason, such as corrupt file
	 */
	public TrustStoreLoader(File trustStore) throws IOException, GeneralSecurityException{
		InputStream certsStream = null;
		if (trustStore == null) {
			logger.log(Level.FINE, "Using bundled trust store immunio_ca");
			certsStream = getDefaultTrustStoreAsStream();
		} else {
			logger.log(Level.INFO, "Using custom trust store: {0}", trustStore);
			certsStream = new FileInputStream(trustStore);
		}

		try {
			// The file must be in the JVM's default keystore type.
			certsStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// With a null password the contents are read but their integrity is not verified.
			certsStore.load(certsStream, null);
		} finally {
			// Closed even when parsing fails.
			certsStream.close();
		}

		// An empty store would make every TLS handshake fail later, so loading fails here instead.
		if (!containsCertificates(certsStore)) {
			throw new KeyStoreException("Trust store contains no entries");
		}

		// Dumping walks all aliases twice, so it runs only when FINEST is enabled.
		if (logger.isLoggable(Level.FINEST)) {
			dumpTrustStore(certsStore);
		}
	}

	/**
	 * Get a default trust stream
	 *
	 * @return the stream containing default trust store
	 */
	public static InputStream getDefaultTrustStoreAsStream() {
		// Looked up through the system class loader, so the resource must be on the system
		// classpath; returns null when it is absent.
		return ClassLoader.getSystemClassLoader().getResourceAsStream("io/selnolor/immunio_ca.jks");
	}

	/**
	 * Instantiate SSL Socket Factory that trusts only the certificates in the
	 * loaded trust store.
	 *
	 * @return SSL Socket Factory
	 *
	 * @throws GeneralSecurityException
	 */
	public SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException {
		// Trust managers come only from the loaded store; the JVM's default CA certificates are
		// not added.
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(certsStore);

		SSLContext tlsContext = SSLContext.getInstance("TLS");
		tlsContext.init(null, factory.getTrustManagers(), new SecureRandom());
		return tlsContext.getSocketFactory();
	}

	/**
	 * Check if the keystore contains any entries
	 *
	 * @param trustStore   store to inspect
	 * @return true if trustStore contains at least one entry
	 *
	 * @throws KeyStoreException
	 */
	private boolean containsCertificates(KeyStore trustStore) throws KeyStoreException {
		Enumeration<String> aliases = trustStore.aliases();
		// True for any entry type, including key entries, not only trusted certificates.
		return aliases.hasMoreElements();
	}

	/**
	 * Dump the contents of trust store into log
	 * @param trustStore loaded trust store
	 */
	private void dumpTrustStore(KeyStore trustStore) {
		// Failures here are only logged; dumping never aborts loading.
		try {
			Enumeration<String> aliases = trustStore.aliases();
			int count = 0;
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (trustStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
					count ++;
				}
			}

			aliases = trustStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (trustStore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry.class)) {
					// Trusted certificate entries need no protection parameter, hence null.
					X509Certificate cert = (X509Certificate) ((KeyStore.TrustedCertificateEntry)trustStore.getEntry(alias, null)).getTrustedCertificate();
					logger.log(Level.FINEST, "Trust store certificate: {0}", cert.getSubjectDN().getName());
				}
			}
		} catch (UnrecoverableEntryException uee) {
			logger.log(Level.WARNING, "Corrupt certificate in the trust store.");
		} catch (KeyStoreException kse) {
			logger.log(Level.WARNING, "Trust store not initialized; cannot dump.");
		} catch (NoSuchAlgorithmException ne) {
			// Ignored
		}
	}
}
