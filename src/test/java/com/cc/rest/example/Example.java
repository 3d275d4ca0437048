/*
 * Items live in one static concurrent map seeded with x1, so every server started in the same JVM,
 * including the test servers, shares that data. JSON answers are written by the registered
 * providers from the returned objects, while XML answers are written to a String here with
 * XMLMapperProvider's mapper. A name that is not in the map ends the request with a 404 whose body
 * is a RestError, which Requester turns into CCRestException. start is also used by tests to host
 * their own resource classes beside ItemResource; main runs list, get as JSON and XML, post, put,
 * delete and a get that fails.
 */
package com.cc.rest.example;

import com.cc.rest.client.ClientConfigurator;
import com.cc.rest.client.Requester;
import com.cc.rest.client.Requester.ACCEPT_TYPE;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;
import com.cc.rest.error.RestError;
import com.cc.rest.http.HttpStatus;
import com.cc.rest.jersey.CCRestResources;
import com.cc.rest.jersey.XMLMapperProvider;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;

/**
 * Hosts CCRestResources in Grizzly on localhost with a caller's resource of items, and calls it
 * through Requester. Argument: the port, 8080 by default.
 */
public class Example {

	public enum Paths implements IREST_PATH {
		ITEMS("items");

		private final String path;

		private Paths(String path) {
			this.path = path;
		}

		@Override
		public String getPath() {
			return path;
		}
	}

	/**
	 * Public fields plus a no-argument constructor let the JSON and XML mappers write and fill it
	 * directly.
	 */
	public static class Item {
		public String name;
		public Date when;

		public Item() {
		}

		public Item(String name, Date when) {
			this.name = name;
			this.when = when;
		}
	}

	@Path("items")
	public static class ItemResource {
		/**
		 * Seeded with x1 at 365 days after the epoch, 1971-01-01T00:00:00Z; Map.of is immutable,
		 * so it is copied into a ConcurrentHashMap that can change under concurrent requests.
		 */
		private static final Map<String, Item> ITEMS = new ConcurrentHashMap<>(Map.of("x1", new Item("x1", new Date(365L * 24 * 3600 * 1000))));

		/**
		 * Shared lookup for get, getXml, update and delete; a miss throws a 404 whose JSON body is
		 * a RestError with code "notFound" and message "No item " plus the name.
		 */
		private static Item find(String name) {
			Item item = ITEMS.get(name);
			if (item == null) {
				throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON)
						.entity(new RestError(HttpStatus.NOT_FOUND, "notFound", "No item " + name, null, null, null)).build());
			}
			return item;
		}

		@GET
		@Produces(MediaType.APPLICATION_JSON)
		public Collection<Item> list() {
			// Returns the map's values view, which Jersey writes as a JSON array.
			return ITEMS.values();
		}

		@GET
		@Produces(MediaType.APPLICATION_XML)
		public String listXml() throws IOException {
			// Copies the values into an ArrayList and writes them to an XML string with the
			// project's XML mapper.
			return XMLMapperProvider.getObjectMapper().writeValueAsString(new ArrayList<>(ITEMS.values()));
		}

		@GET
		@Path("{name}")
		@Produces(MediaType.APPLICATION_JSON)
		public Item get(@PathParam("name") String name) {
			return find(name);
		}

		@GET
		@Path("{name}")
		@Produces(MediaType.APPLICATION_XML)
		public String getXml(@PathParam("name") String name) throws IOException {
			return XMLMapperProvider.getObjectMapper().writeValueAsString(find(name));
		}

		@POST
		@Consumes(MediaType.APPLICATION_JSON)
		@Produces(MediaType.APPLICATION_JSON)
		public Item create(Item item) {
			// Replaces any item of the same name; a null name makes ConcurrentHashMap throw
			// NullPointerException.
			ITEMS.put(item.name, item);
			return item;
		}

		@PUT
		@Path("{name}")
		@Consumes(MediaType.APPLICATION_JSON)
		@Produces(MediaType.APPLICATION_JSON)
		public Item update(@PathParam("name") String name, Item item) {
			// Called only for its 404 on an unknown name, so PUT never creates an item.
			find(name);
			// The name in the path wins over any name in the body.
			item.name = name;
			ITEMS.put(name, item);
			return item;
		}

		@DELETE
		@Path("{name}")
		public void delete(@PathParam("name") String name) {
			// find runs first, so an unknown name answers 404 instead of doing nothing.
			ITEMS.remove(find(name).name);
		}
	}

	public static HttpServer start(String baseUri, Class<?>... resources) {
		CCRestResources application = new CCRestResources();
		// The caller's classes are registered beside ItemResource, so a test server offers both.
		application.registerClasses(resources).register(ItemResource.class);
		// Plain-HTTP server; this factory method starts it before returning.
		return GrizzlyHttpServerFactory.createHttpServer(URI.create(baseUri), application);
	}

	public static void main(String[] args) throws Exception {
		String endpoint = "http://localhost:" + (args.length > 0 ? args[0] : "8080") + "/resources";
		HttpServer server = start(endpoint + "/");
		try {
			ClientConfigurator.configure().targetEndpoint(endpoint).readTimeout(10).noSSL().complete();
			System.out.println(Requester.request().path(Paths.ITEMS).get(ACCEPT_TYPE.JSON).getResponseList(Item.class).size() + " item(s)");
			Requester.request().path(Paths.ITEMS).pathParam("x1").get(ACCEPT_TYPE.JSON).printEverything();
			Requester.request().path(Paths.ITEMS).pathParam("x1").get(ACCEPT_TYPE.XML).printEverything();
			Requester.request().path(Paths.ITEMS).post(new Item("x2", new Date())).printEverything();
			Requester.request().path(Paths.ITEMS).pathParam("x2").put(new Item(null, new Date(0))).printEverything();
			Requester.request().path(Paths.ITEMS).pathParam("x2").delete();
			try {
				// x2 was deleted above, so this GET answers 404 and lands in the catch.
				Requester.request().path(Paths.ITEMS).pathParam("x2").get(ACCEPT_TYPE.JSON).getResponseObject(Item.class);
			} catch (CCRestException e) {
				System.out.println("Caught " + e.getError().getStatus() + ": " + e.getMessage());
			}
		} finally {
			// Stops the server even when a call above throws.
			server.shutdownNow();
		}
	}
}
