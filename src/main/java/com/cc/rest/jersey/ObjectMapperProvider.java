/*
 * Holds the shared date patterns and picks the JSON or XML mapper for a requested accept type.
 */
package com.cc.rest.jersey;

import com.cc.rest.client.Requester;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ObjectMapperProvider {

  public static final DateFormat DATE_FORMAT_ISO8601 =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
  
  public static final DateFormat DATE_FORMAT_ISO8601_WITHOUT_TIME =
      new SimpleDateFormat("yyyy-MM-dd");
  
  /**
   * TEXT_XML and XML share the XML mapper. Any other constant gets null, and a null type throws
   * NullPointerException.
   */
  public static ObjectMapper getObjectMapper(Requester.ACCEPT_TYPE acceptType) {
    switch (acceptType) {
      case JSON:
        return JSONMapperProvider.getObjectMapper();
      case TEXT_XML:
      case XML:
        return XMLMapperProvider.getObjectMapper();
    }
    return null;
  }
  
}
