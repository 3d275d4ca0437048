/*
 * Sends REST calls through a step chain. request() picks up the client and endpoint from
 * ClientConfigurator; path and subPath append fixed segments; pathParam and queryParam add values;
 * a verb method sends the call; the response step then parses the body with the ObjectMapper that
 * matches the accept type. Each request() call gets a new RequesterSteps holding its own
 * WebTarget, Response and accept type, while the client and endpoint are static and shared. post,
 * put and delete check the status as soon as the reply arrives and throw CCRestException unless it
 * is 2xx. For get, that check runs only in getResponseObject and getResponseList.
 */
package com.cc.rest.client;

import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;
import com.cc.rest.error.RestError;
import com.cc.rest.http.HttpStatus;
import com.cc.rest.jersey.JSONMapperProvider;
import com.cc.rest.jersey.ObjectMapperProvider;
import com.cc.rest.jersey.XMLMapperProvider;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class Requester {
	
	private static Client client;
	private static String targetEndpoint;
	
	/**
	 * The string serves as the Accept header and as the media type of sent entities.
	 * ObjectMapperProvider also picks its mapper by this constant.
	 */
	public static enum ACCEPT_TYPE{
		JSON("application/json"),
		XML("application/xml"),
		TEXT_HTML("text/html"),
		TEXT_PLAIN("text/plain"),
		TEXT_XML("text/xml"),
		WILDCARD("*/*");

		private final String contentType;
		private ACCEPT_TYPE(String contentType){
			this.contentType = contentType;
		}
		
		public String getContentType() {
			return contentType;
		}
	};
	
	public static interface ResponseStep{
		<T> T getResponseObject(Class<T> responseType) throws Exception;
		<T> List<T> getResponseList(Class<T> responseType) throws Exception;
		void prettyPrint() throws Exception;
		void printEverything() throws Exception;
	}
	
	public static interface RequestStep{
		ResponseStep get(ACCEPT_TYPE acceptType);
		ResponseStep post(Object entity) throws Exception;
		ResponseStep post(Object entity, ACCEPT_TYPE acceptType) throws Exception;
		ResponseStep post() throws Exception;
		ResponseStep put(Object entity) throws Exception;
		ResponseStep delete() throws Exception;
	}

	
	/**
	 * queryParam returns the same step, so any number of query parameters can be chained before a
	 * verb.
	 */
	public static interface QueryParams extends RequestStep{
		QueryParams queryParam(IPARAM parameter, Object value);
	}
	
	public static interface PathParamStep extends QueryParams{
		QueryParams pathParam(Object value);
	}
	
	/**
	 * Right after path() the caller may add one subPath, then path values, then query parameters.
	 * subPath returns PathParamStep, so a second subPath is not reachable.
	 */
	public static interface SubPathStep extends PathParamStep{
		PathParamStep subPath(IREST_PATH subPath);
	}	
	
	public static interface PathStep{
		SubPathStep path(IREST_PATH path);
	}
	
	public static interface EndpointStep{
		PathStep endpoint(String endpoint);
	}
	
	public static PathStep request(){
		initClientAndWebResource();
		return new RequesterSteps();
	}
	
	private static void initClientAndWebResource() {
		// Compares by reference, so this setup runs on first use and again each time
		// ClientConfigurator has produced a new client. That way the JSON provider gets registered
		// on the current client.
		if(client != ClientConfigurator.getConfiguredClient()){		
			client = ClientConfigurator.getConfiguredClient();
			targetEndpoint = ClientConfigurator.getTargetEndpoint();
			JSONMapperProvider.init();
			client.register(JSONMapperProvider.class);
			XMLMapperProvider.init();
		}
	}

	private static class RequesterSteps implements PathStep, SubPathStep, PathParamStep, QueryParams, ResponseStep{
		
		/**
		 * WebTarget builder calls return new targets, which is why every step reassigns this
		 * field.
		 */
		private WebTarget webTarget;
		private Response serverResponse;
		/**
		 * Starts as JSON; post() and delete() never change it, so their responses are parsed with
		 * whatever the chain last set.
		 */
		private ACCEPT_TYPE acceptType = ACCEPT_TYPE.JSON;
		
		private <T> T readEntity(Class<T> responseType) throws Exception{
			// Buffering lets the body be read more than once, for example after checkForError has
			// already read it.
			serverResponse.bufferEntity();
			return ObjectMapperProvider.getObjectMapper(acceptType).readValue(serverResponse.readEntity(String.class), responseType);
		}
		
		private <T> List<T> readEntityAsList(Class<T> responseType) throws Exception{
			// Builds a List-of-responseType JavaType, so Jackson produces typed elements instead
			// of generic maps.
			return ObjectMapperProvider.getObjectMapper(acceptType).readValue(serverResponse.readEntity(String.class), ObjectMapperProvider.getObjectMapper(acceptType).getTypeFactory().
					constructCollectionType(List.class, responseType));
		}
		
		private void checkForError() throws Exception{
			// Compares the status as text: 204 starts with "2" and passes, while 404 falls through
			// to error handling.
			if(String.valueOf(serverResponse.getStatus()).startsWith("2")) return;
			// The body is read twice here, first printed raw and then parsed into RestError, so it
			// must be buffered first.
			serverResponse.bufferEntity();
			System.out.println(serverResponse.readEntity(String.class));			
			
			System.out.println("========ERROR JSON=======");
			RestError error = readEntity(RestError.class);
			throw new CCRestException(error);			
		}
		
		@Override
		public <T> List<T> getResponseList(Class<T> responseType) throws Exception {
			checkForError();
			return readEntityAsList(responseType);
		}

		@Override
		public <T> T getResponseObject(Class<T> responseType) throws Exception {
			// List types are rejected before anything is read, and the caller is pointed to
			// getResponseList.
			if(List.class.isAssignableFrom(responseType)){
				throw new CCRestException(new RestError(HttpStatus.BAD_REQUEST, "noListAllowed", "For getting list of objects use getResponseList method!", "For getting list of objects use getResponseList method!", "", null));
			}
			checkForError();
			// A String request returns the raw body without passing it through a mapper.
			if(String.class.isAssignableFrom(responseType)){
				return (T)serverResponse.readEntity(String.class);
			}
			return readEntity(responseType);
		}
		
		@Override
		public void prettyPrint() throws JsonGenerationException, JsonMappingException, IOException {
			System.out.println(ObjectMapperProvider.getObjectMapper(acceptType).writerWithDefaultPrettyPrinter().writeValueAsString(ObjectMapperProvider.getObjectMapper(acceptType).readTree(serverResponse.readEntity(String.class))));
		}
		
		@Override
		public void printEverything() throws JsonGenerationException, JsonMappingException, IOException {
			serverResponse.bufferEntity();
			System.out.println(serverResponse.readEntity(String.class));
		}
		
		@Override
		public ResponseStep get(Requester.ACCEPT_TYPE accept) {
			System.out.println("======= GET " + webTarget);
			this.acceptType = accept;
			long startTime = System.currentTimeMillis();
			serverResponse = webTarget.request(acceptType.getContentType()).get();
			// Integer division truncates, so 1999 ms prints as 1 second.
			System.out.println("Total request read time: " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
			return this;
		}
		
		@Override
		public ResponseStep post(Object entity) throws Exception {
			System.out.println("======= POST " + webTarget);
			this.acceptType = ACCEPT_TYPE.JSON;
			// The entity is serialised as JSON, and JSON is expected in reply.
			serverResponse = webTarget.request(acceptType.getContentType()).post(Entity.entity(entity, acceptType.getContentType())); 
			checkForError();
			return this;
		}
		
		@Override
		public ResponseStep post(Object entity, Requester.ACCEPT_TYPE accept) throws Exception {
			System.out.println("======= POST " + webTarget);
			this.acceptType = accept;
			serverResponse = webTarget.request(accept.getContentType()).post(Entity.entity(entity, acceptType.getContentType())); 
			checkForError();
			return this;
		}
		
		@Override
		public ResponseStep post() throws Exception {
			System.out.println("======= POST " + webTarget);
			// Sends no body and sets no Accept header.
			serverResponse = webTarget.request().post(null); 
			checkForError();
			return this;
		}

		@Override
		public ResponseStep put(Object entity) throws Exception {
			System.out.println("======= PUT " + webTarget);
			this.acceptType = ACCEPT_TYPE.JSON;
			serverResponse = webTarget.request(acceptType.getContentType()).put(Entity.entity(entity, acceptType.getContentType())); 
			checkForError();
			return this;
		}
		
		@Override
		public ResponseStep delete() throws Exception {
			System.out.println("======= DELETE " + webTarget);
			serverResponse = webTarget.request().delete();
			checkForError();
			return this;
		}
		
		@Override
		public QueryParams queryParam(IPARAM parameter, Object value) {			
			String stringValue = null;
			
			// A null value, or one whose string form is empty, is skipped entirely, so no empty
			// parameter reaches the URL.
			if(value != null && !String.valueOf(value).isEmpty()){
				if(value instanceof Date){
					// Dates use the JSON mapper's configured format. The clone gives this call its
					// own DateFormat, since that class keeps mutable state.
					stringValue = ((DateFormat) ObjectMapperProvider.getObjectMapper(ACCEPT_TYPE.JSON).getSerializationConfig().getDateFormat().clone()).format(((Date) value));
				}else{
					stringValue = String.valueOf(value);
				}				
				webTarget = webTarget.queryParam(parameter.getStringValue(), stringValue);	
			}			
			return this;
		}
		
		@Override
		public QueryParams pathParam(Object value) {			
			// The value's string form is appended as one path segment.
			webTarget = webTarget.path(String.valueOf(value));
			return this;
		}
		
		@Override
		public PathParamStep subPath(IREST_PATH path) {
			webTarget = webTarget.path(path.getPath());
			return this;
		}
		
		@Override
		public SubPathStep path(IREST_PATH path) {
			// Starts a fresh target from the shared endpoint, so anything set on an earlier target
			// is dropped.
			webTarget = client.target(targetEndpoint).path(path.getPath());
			return this;
		}
	}
	
}
