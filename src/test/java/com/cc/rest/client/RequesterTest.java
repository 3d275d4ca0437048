/*
 * Runs Requester against a plain-HTTP Grizzly server started once per class, hosting Example's
 * item resource and a test resource that echoes the request URI, answers late or answers a POST.
 * The class setup configures the shared client, and every Requester.request() in the tests uses
 * that configuration. Together the tests cover building paths and query strings, reading one
 * answer as JSON, XML or text, reading lists, POST, PUT and DELETE, turning error answers into
 * CCRestException, and printing answers. All tests share the item map on the server, so they only
 * check for x1 and undo their own changes.
 */
package com.cc.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cc.rest.client.Requester.ACCEPT_TYPE;
import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;
import com.cc.rest.example.Example;
import com.cc.rest.example.Example.Item;
import com.cc.rest.example.Example.Paths;
import com.cc.rest.http.HttpStatus;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequesterTest {

	/**
	 * One enum serves both as path segment and as query parameter name; both methods give the
	 * lower-case constant name, e.g. WHEN gives "when".
	 */
	enum Names implements IREST_PATH, IPARAM {
		TEST, SLOW, WHEN, NAME, EMPTY;

		@Override
		public String getPath() {
			return name().toLowerCase();
		}

		@Override
		public String getStringValue() {
			return name().toLowerCase();
		}
	}

	@Path("test")
	public static class TestResource {
		@GET
		@Path("{any: .*}")
		public String echo(@Context UriInfo uriInfo) {
			// Returns the decoded path and query; with no query getQuery() is null, so the answer
			// ends in "?null", as printsAnswers expects.
			return uriInfo.getRequestUri().getPath() + "?" + uriInfo.getRequestUri().getQuery();
		}

		@GET
		@Path("slow")
		public String slow() throws InterruptedException {
			// 2000 ms must stay longer than the client's read timeout for
			// slowerAnswerThanReadTimeoutFails to pass.
			Thread.sleep(2000);
			return "late";
		}

		@POST
		public String ping() {
			return "pong";
		}
	}

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		int port;
		// Port 0 makes the OS pick a free port; the socket is closed so the server can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = Example.start("http://localhost:" + port + "/resources/", TestResource.class);
		// Read timeout 1 is set here once for every test; slow's 2000 ms sleep must exceed it.
		ClientConfigurator.configure().targetEndpoint("http://localhost:" + port + "/resources").readTimeout(1).noSSL().complete();
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	@Test(expected = ProcessingException.class)
	public void slowerAnswerThanReadTimeoutFails() throws Exception {
		// A read timeout is expected to surface as the JAX-RS ProcessingException, not as
		// CCRestException.
		Requester.request().path(Names.TEST).subPath(Names.SLOW).get(ACCEPT_TYPE.TEXT_PLAIN);
	}

	@Test
	public void addressesPathsAndQueryParameters() throws Exception {
		// The empty and null query values are expected to be dropped, the space in the path
		// parameter to come back decoded, and the Date to be written as ISO-8601 UTC: 30000 ms
		// after the epoch is 1970-01-01T00:00:30Z.
		String uri = Requester.request().path(Names.TEST).subPath(Names.NAME).pathParam("a b")
				.queryParam(Names.NAME, "n").queryParam(Names.EMPTY, "").queryParam(Names.SLOW, null)
				.queryParam(Names.WHEN, new Date(30000)).get(ACCEPT_TYPE.TEXT_PLAIN).getResponseObject(String.class);
		assertEquals("/resources/test/name/a b?name=n&when=1970-01-01T00:00:30Z", uri);
		// A second request is built before the first is sent, so the first must keep its own path
		// and query rather than share builder state.
		Requester.QueryParams first = Requester.request().path(Names.TEST).subPath(Names.NAME).queryParam(Names.NAME, "first");
		Requester.request().path(Names.TEST).subPath(Names.WHEN).queryParam(Names.NAME, "second");
		assertEquals("/resources/test/name?name=first", first.get(ACCEPT_TYPE.TEXT_PLAIN).getResponseObject(String.class));
	}

	@Test
	public void readsOneAnswerAsJsonXmlOrText() throws Exception {
		Item json = Requester.request().path(Paths.ITEMS).pathParam("x1").get(ACCEPT_TYPE.JSON).getResponseObject(Item.class);
		Item xml = Requester.request().path(Paths.ITEMS).pathParam("x1").get(ACCEPT_TYPE.XML).getResponseObject(Item.class);
		// 365 days of milliseconds after the epoch is 1971-01-01T00:00:00Z, the date x1 is stored
		// with; JSON and XML must both decode it to that value.
		assertEquals(new Date(365L * 24 * 3600 * 1000), json.when);
		assertEquals(json.when, xml.when);
		assertEquals("x1", xml.name);
		String text = Requester.request().path(Paths.ITEMS).pathParam("x1").get(ACCEPT_TYPE.JSON).getResponseObject(String.class);
		// Read as a String, the body comes back as the server wrote it, indented with two spaces
		// like the project's JSON mapper output.
		assertEquals("{\n  \"name\" : \"x1\",\n  \"when\" : \"1971-01-01T00:00:00Z\"\n}", text);
		try {
			// getResponseObject is expected to refuse List as a target, with code noListAllowed;
			// lists go through getResponseList.
			Requester.request().path(Paths.ITEMS).get(ACCEPT_TYPE.JSON).getResponseObject(List.class);
			fail();
		} catch (CCRestException e) {
			assertEquals("noListAllowed", e.getError().getCode());
		}
	}

	@Test
	public void readsListsFromJsonAndXml() throws Exception {
		// The two media types are served by different server methods, list and listXml, over the
		// same data.
		for (ACCEPT_TYPE type : new ACCEPT_TYPE[] { ACCEPT_TYPE.JSON, ACCEPT_TYPE.XML }) {
			List<Item> items = Requester.request().path(Paths.ITEMS).get(type).getResponseList(Item.class);
			// anyMatch rather than a size check, since other tests add and remove items in the
			// shared map.
			assertTrue(type.name(), items.stream().anyMatch(item -> "x1".equals(item.name) && item.when != null));
		}
	}

	@Test
	public void sendsPostPutAndDelete() throws Exception {
		Item sent = new Item("s1", new Date(123456789000L));
		Item created = Requester.request().path(Paths.ITEMS).post(sent).getResponseObject(Item.class);
		assertEquals(sent.when, created.when);
		Item created2 = Requester.request().path(Paths.ITEMS).post(new Item("s2", null), ACCEPT_TYPE.JSON).getResponseObject(Item.class);
		assertEquals("s2", created2.name);
		// The PUT body has no name; the server takes it from the path, so "s1" comes back.
		Item updated = Requester.request().path(Paths.ITEMS).pathParam("s1").put(new Item(null, new Date(0))).getResponseObject(Item.class);
		assertEquals("s1", updated.name);
		assertEquals(new Date(0), Requester.request().path(Paths.ITEMS).pathParam("s1").get(ACCEPT_TYPE.JSON).getResponseObject(Item.class).when);
		// delete returns nothing to check; the second delete below proves that this one removed
		// s1.
		Requester.request().path(Paths.ITEMS).pathParam("s1").delete();
		// post() without a body reaches TestResource.ping.
		assertEquals("pong", Requester.request().path(Names.TEST).post().getResponseObject(String.class));
		try {
			Requester.request().path(Paths.ITEMS).pathParam("s1").delete();
			fail();
		} catch (CCRestException e) {
			assertEquals(HttpStatus.NOT_FOUND, e.getError().getStatus());
			// The exception message is the RestError message built by the server's find, "No item
			// " plus the name.
			assertEquals("No item s1", e.getMessage());
		}
	}

	@Test
	public void errorAnswerBecomesCCRestException() throws Exception {
		try {
			// The error answer must become a CCRestException even though a list was asked for,
			// with status and code taken from the RestError body.
			Requester.request().path(Paths.ITEMS).pathParam("none").get(ACCEPT_TYPE.JSON).getResponseList(Item.class);
			fail();
		} catch (CCRestException e) {
			assertEquals(HttpStatus.NOT_FOUND, e.getError().getStatus());
			assertEquals("notFound", e.getError().getCode());
		}
	}

	@Test
	public void printsAnswers() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Auto-flush on, so printed text is in the buffer as soon as each call returns.
		System.setOut(new PrintStream(printed, true));
		try {
			Requester.request().path(Names.TEST).subPath(Names.NAME).get(ACCEPT_TYPE.TEXT_PLAIN).printEverything();
			// The request had no query, so echo's answer ends in "?null".
			assertTrue(printed.toString().contains("/resources/test/name?null\n"));
			printed.reset();
			Requester.request().path(Paths.ITEMS).pathParam("x1").get(ACCEPT_TYPE.JSON).prettyPrint();
			assertTrue(printed.toString(), printed.toString().contains("{\n  \"name\" : \"x1\",\n  \"when\" : \"1971-01-01T00:00:00Z\"\n}\n"));
			// No escaped quotes, so prettyPrint prints the JSON itself rather than a quoted string
			// holding it.
			assertFalse(printed.toString().contains("\\\""));
		} finally {
			// Restores the real System.out even when an assertion fails.
			System.setOut(out);
		}
	}
}
