/*
 * Starts a Grizzly HTTPS server that demands a client certificate, then checks that each of
 * ClientConfigurator's three trust options yields a client able to reach it. The key store is
 * generated once per class by the JDK's own keytool into a temporary directory, and the server
 * listens on a port that was free at startup. configure() builds the shared part of every client
 * setup; each step of the test finishes it with a different trust source and complete(), replacing
 * the configured client before its request is sent.
 */
package com.cc.rest.client;

import static org.junit.Assert.assertEquals;

import com.cc.rest.client.ClientConfigurator.SOCKET_PROTOCOL;
import com.cc.rest.client.ClientConfigurator.STORE_TYPE;
import com.cc.rest.client.ClientConfigurator.Truststore;
import com.cc.rest.client.Requester.ACCEPT_TYPE;
import com.cc.rest.example.Example.ItemResource;
import com.cc.rest.example.Example.Item;
import com.cc.rest.example.Example.Paths;
import com.cc.rest.jersey.CCRestResources;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One key pair for localhost, made with keytool, is the server's key, the client's key and the
 * trust store of both; the server asks for the client's certificate.
 */
public class ClientConfiguratorTlsTest {

	/**
	 * Store and key password passed both to keytool and to both sides' TLS setup, so they must
	 * stay equal.
	 */
	private static final String PASSWORD = "changeit";
	private static String keystore;
	private static String endpoint;
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// A new temporary directory per run, so keytool never finds a store or alias from an
		// earlier run.
		keystore = Files.createTempDirectory("tls").resolve("localhost.p12").toString();
		// keytool is taken from the running JDK's java.home; SAN dns:localhost makes the
		// certificate match "localhost" only, and -validity 2 keeps it valid for two days.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keystore, "-storepass", PASSWORD, "-keypass", PASSWORD)
				.inheritIO().start();
		// A non-zero exit code means no key store exists, so stop here rather than fail later
		// inside server setup.
		assertEquals(0, keytool.waitFor());
		SSLContextConfigurator ssl = new SSLContextConfigurator();
		ssl.setKeyStoreFile(keystore);
		ssl.setKeyStorePass(PASSWORD);
		ssl.setKeyStoreType("PKCS12");
		ssl.setTrustStoreFile(keystore);
		ssl.setTrustStorePass(PASSWORD);
		ssl.setTrustStoreType("PKCS12");
		int port;
		// Port 0 makes the OS pick a free port; the socket is closed again so the server can bind
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		endpoint = "https://localhost:" + port + "/resources";
		// The trailing slash makes /resources the base path; true creates a secure listener,
		// setClientMode(false) puts the engine in the server role and setNeedClientAuth(true)
		// rejects handshakes without a client certificate.
		server = GrizzlyHttpServerFactory.createHttpServer(URI.create(endpoint + "/"), new CCRestResources().register(ItemResource.class), true,
				new SSLEngineConfigurator(ssl).setClientMode(false).setNeedClientAuth(true));
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	/**
	 * Client settings common to all steps: the endpoint, a read timeout of 5, TLS, and the
	 * "localhost" private key from the generated store; the caller picks the trust source and
	 * calls complete().
	 */
	private static Truststore configure() throws Exception {
		return ClientConfigurator.configure().targetEndpoint(endpoint).readTimeout(5).protocol(SOCKET_PROTOCOL.TLS)
				.keystore(STORE_TYPE.PKCS12, keystore, PASSWORD).privateKey("localhost", PASSWORD);
	}

	@Test
	public void requestsOverTlsWithClientCertificate() throws Exception {
		// First option: an explicit trust store, here the same file that holds the server's
		// certificate.
		configure().truststore(STORE_TYPE.PKCS12, keystore, PASSWORD).complete();
		// Requester uses the endpoint from the configuration above, so this GET goes to
		// /resources/items/x1 over TLS.
		assertEquals("x1", Requester.request().path(Paths.ITEMS).pathParam("x1").get(ACCEPT_TYPE.JSON).getResponseObject(Item.class).name);
		configure().useKeystoreAsTruststore().complete();
		// getConfiguredClient returns the client built by complete(), so the target URL is given
		// explicitly here.
		assertEquals(200, ClientConfigurator.getConfiguredClient().target(endpoint).path("items").request().get().getStatus());
		configure().trustAllCerts().complete();
		assertEquals(200, ClientConfigurator.getConfiguredClient().target(endpoint.replace("localhost", "127.0.0.1")).path("items").request().get().getStatus());
	}
}
