/*
 * Gives JSON bodies one shared Jackson mapper. Jersey gets it through getContext and other code
 * through the static getObjectMapper. The mapper is built once by init, which the constructor
 * calls or code can call directly, and it stays null until then. It writes indented output with
 * dates as text in the shared GMT pattern, and it reads every Date through DateUtil.parseDate.
 */
package com.cc.rest.jersey;

import com.cc.rest.util.DateUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JSONMapperProvider implements ContextResolver<ObjectMapper> {

  /**
   * Every instance shares this field, and only the first init call creates the mapper.
   */
  private static ObjectMapper objectMapper;

  public JSONMapperProvider () {
    init();
  }
  
  public static void init() {
    if (objectMapper == null) {
      objectMapper = new ObjectMapper();
      // Empty beans are written as an empty object instead of failing. The second inclusion call
      // replaces the first, and NON_EMPTY drops nulls as well as empty strings and collections.
      objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true).
          configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false).
          configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false).
          configure(SerializationFeature.WRITE_DATE_KEYS_AS_TIMESTAMPS, false).
          setSerializationInclusion(JsonInclude.Include.NON_NULL).
          setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
      // Untyped decimals such as 0.1 become BigDecimal, so no precision is lost. An empty string
      // given for an object becomes null.
      objectMapper.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true).
          configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
      // The pattern ends in a literal Z, so the zone must be GMT for that suffix to be true. This
      // format instance is shared with XMLMapperProvider.
      ObjectMapperProvider.DATE_FORMAT_ISO8601.setTimeZone(TimeZone.getTimeZone("GMT"));
      objectMapper.setDateFormat(ObjectMapperProvider.DATE_FORMAT_ISO8601);
      // Dates are read through this deserializer rather than the date format, so the accepted
      // input is whatever DateUtil.parseDate takes.
      SimpleModule dateDeserializerModule =
          new SimpleModule("DateDeserializerModule", Version.unknownVersion());
      dateDeserializerModule.addDeserializer(Date.class, new CustomJsonDateDeserializer());
      objectMapper.registerModule(dateDeserializerModule);
    }
  }

  @Override
  public ObjectMapper getContext(Class<?> type) {
    System.out.println("JSONMapperProvider.getContext() called with type: " + type);
    return objectMapper;
  }
  
  public static ObjectMapper getObjectMapper() {
    return objectMapper;
  }
  
  private static class CustomJsonDateDeserializer extends JsonDeserializer<Date> {
    
    public CustomJsonDateDeserializer() {
      super();
    }
    
    public Date deserialize(JsonParser jsonParser, DeserializationContext context)
        throws IOException, JsonProcessingException {
      String date = jsonParser.getText();
      try {
        return DateUtil.parseDate(date);
      } catch (ParseException e) {
        // A malformed date comes out as an unchecked exception that wraps the ParseException.
        throw new RuntimeException(e);
      }
    }
    
  }
}
