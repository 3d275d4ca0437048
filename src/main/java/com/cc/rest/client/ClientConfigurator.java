/*
 * Builds one shared JAX-RS client through a fixed chain of steps: the target endpoint, the read
 * timeout, then either plain HTTP or an SSL protocol followed by a key store, a private key alias
 * and a trust choice, and finally complete(). Each step interface returns only the next one, and a
 * single Configurator object implements all of them, so the calls must come in that order. The
 * endpoint and the built client sit in static fields that Requester reads through
 * getTargetEndpoint and getConfiguredClient. The SSL client is built, and the read timeout
 * applied, only inside complete().
 */
package com.cc.rest.client;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

public class ClientConfigurator {
	
	/**
	 * The constant's name() is passed to KeyStore.getInstance, so each constant must spell a key
	 * store type the platform knows.
	 */
	public enum STORE_TYPE{
		JKS, PKCS12
	}
	
	/**
	 * The constant's name() is passed to SSLContext.getInstance; for example, TLS yields a TLS
	 * context.
	 */
	public enum SOCKET_PROTOCOL {
		SSL, TLS
	}
	
	public static interface TargetEndpoint {
		ReadTimeout targetEndpoint(String endpoint);
	}
	
	public static interface ReadTimeout {
		Ssl readTimeout(int seconds);
	}
	
	public static interface Ssl{
		Complete noSSL();
		Keystore protocol(SOCKET_PROTOCOL protocol) throws NoSuchAlgorithmException;
	}
	
	public static interface Keystore{
		PrivateKey keystore(STORE_TYPE storeType, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException;
	}	
	public static interface PrivateKey{
		Truststore privateKey(String alias, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException;
	}
	
	public static interface Truststore{
		Complete truststore(STORE_TYPE storeType, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException;
		Complete useKeystoreAsTruststore();
		Complete trustAllCerts();
	}
	
	public static interface Complete{
		void complete() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException;
	}
	
	
	/**
	 * Each call starts a fresh Configurator, but its results go into the static fields below. A
	 * later configuration therefore replaces the client and endpoint for every caller.
	 */
	public static TargetEndpoint configure(){
		return new Configurator();
	}
	
	private static Client configuredClient;
	private static String targetEndpoint;
	
	public static class Configurator implements TargetEndpoint, ReadTimeout, Ssl, Keystore, PrivateKey, Truststore, Complete {
		private KeyManagerFactory keyManagerFactory;
		private TrustManagerFactory trustManagerFactory;
		private KeyStore keyStore;
		//Password of the loaded key store, reused for the in-memory JKS store handed to the key manager
		private String keyStorePass;
		/**
		 * Holds only the entry copied by privateKey, so the key manager offers that one alias even
		 * when the loaded store holds several.
		 */
		private KeyStore keyStoreForSSL;
		/**
		 * Left null when trustAllCerts is chosen; complete() takes null to mean that no
		 * certificate check is made.
		 */
		private KeyStore trustStore;
		private SSLContext sslContext;
		private int readTimeout;
		private boolean withSsl;
		
		@Override
		public ReadTimeout  targetEndpoint(String endpoint) {
			// Writes the static field directly, so the new endpoint is visible to Requester before
			// complete() runs.
			targetEndpoint = endpoint;
			return this;
		}

		@Override
		public Ssl readTimeout(int seconds) {
			this.readTimeout = seconds;
			return this;
		}

		@Override
		public Complete noSSL() {
			// The plain client is created here; complete() only adds the read timeout to it.
			configuredClient = ClientBuilder.newClient();
			this.withSsl = false;
			return this;
		}
		
		@Override
		public void complete() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
			if(withSsl){
				keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());			
				// The entry in keyStoreForSSL was stored under keyStorePass in privateKey, so that
				// same password is needed here to unlock it.
				keyManagerFactory.init(this.keyStoreForSSL, keyStorePass.toCharArray());				
				
				if(this.trustStore != null){
					trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init(this.trustStore);
				}
				
				// These fallback trust managers do nothing in their checks, so any server
				// certificate chain is accepted when no trust store was set.
				TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
			        public X509Certificate[] getAcceptedIssuers() {
			          return null;
			        }
			        public void checkClientTrusted(X509Certificate[] certs, String authType) {
			        }
			        public void checkServerTrusted(X509Certificate[] certs, String authType) {
			        }
			    }
				};
				
				sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory != null ? trustManagerFactory.getTrustManagers() : trustAllCerts, null);
				
				ClientBuilder clientBuilder = ClientBuilder.newBuilder().sslContext(sslContext);
				// With no trust store, the host name check is also replaced by one that returns
				// true for every host.
				if(trustManagerFactory == null){
					clientBuilder.hostnameVerifier(new HostnameVerifier() {					
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}
					});
				}
				configuredClient = clientBuilder.build();
			}
			// Jersey expects milliseconds, so 30 seconds becomes 30000. This runs on both
			// branches: on the client from noSSL, or on the one just built.
			configuredClient.property("jersey.config.client.readTimeout", readTimeout * 1000);
		}
		
		@Override
		public Complete useKeystoreAsTruststore(){			
			// Reuses the same KeyStore object, so the certificates loaded as the key store also
			// serve as trust anchors.
			this.trustStore = this.keyStore;			
			return this;
		}
		
		@Override
		public Complete trustAllCerts(){
			// Leaves trustStore null, which complete() handles by trusting every certificate and
			// host.
			return this;
		}

		@Override
		public Keystore protocol(SOCKET_PROTOCOL socketProtocol) throws NoSuchAlgorithmException {
			this.sslContext = SSLContext.getInstance(socketProtocol.name());
			this.withSsl = true;
			return this;
		}

		@Override
		public Complete truststore(STORE_TYPE storeType, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
			this.trustStore = KeyStore.getInstance(storeType.name());
			// try-with-resources closes the file even when load throws, for example on a wrong
			// password.
			try(FileInputStream in = new FileInputStream(path)){
				trustStore.load(in, password.toCharArray());
			}
			return this;
		}

		@Override
		public PrivateKey keystore(STORE_TYPE storeType, String path, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
			this.keyStore = KeyStore.getInstance(storeType.name());
			try(FileInputStream in = new FileInputStream(path)){
				keyStore.load(in, password.toCharArray());
			}
			// Saved only after a successful load; privateKey and complete() both depend on it.
			this.keyStorePass = password;
			return this;
		}

		@Override
		public Truststore privateKey(String alias, String password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
			// Copies one alias into a new in-memory JKS store. load(null, ...) initialises the
			// empty store, which setKeyEntry requires. The entry is protected with the store
			// password rather than the alias password, to match what complete() passes to the key
			// manager.
			keyStoreForSSL = KeyStore.getInstance(STORE_TYPE.JKS.name());
			keyStoreForSSL.load(null, keyStorePass.toCharArray());
			keyStoreForSSL.setKeyEntry(alias, keyStore.getKey(alias, password.toCharArray()), keyStorePass.toCharArray(), keyStore.getCertificateChain(alias));				
			return this;
		}		
		
	}	

	protected static Client getConfiguredClient(){
		// Falls back to a default client when configure() has never built one, so Requester always
		// receives a non-null client.
		if(configuredClient == null){
			configuredClient = ClientBuilder.newClient();
		}
		return configuredClient;
	}
	
	public static String getTargetEndpoint(){
		return targetEndpoint;
	}
	
}
