/*
 * Checks the project's shared mappers: on writing, null and empty values are left out and dates
 * become ISO-8601 UTC in indented JSON or XML; on reading, dates may come with or without time, a
 * decimal in an Object field becomes a BigDecimal and an empty string for an object becomes null.
 * It also checks that DateUtil falls back from date with time to date alone and throws when
 * neither fits.
 */
package com.cc.rest.jersey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cc.rest.client.Requester.ACCEPT_TYPE;
import com.cc.rest.util.DateUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectMapperProviderTest {

  public static class Bean {
    public Date when;
    public String none;
    public String empty = "";
    public List<String> list = new ArrayList<>();
    public Object number;
    public Bean inner;
  }

  @BeforeClass
  public static void init() {
    // Both providers are initialized before any test asks ObjectMapperProvider for a mapper.
    JSONMapperProvider.init();
    XMLMapperProvider.init();
  }

  @Test
  public void mappersFollowTheProjectRules() throws Exception {
    Bean bean = new Bean();
    bean.when = new Date(30000);
    String json = ObjectMapperProvider.getObjectMapper(ACCEPT_TYPE.JSON).writeValueAsString(bean);
    // none is null, empty is "", list is empty and number and inner are null, so only when is
    // written; 30000 ms is 1970-01-01T00:00:30Z.
    assertEquals("{\n  \"when\" : \"1970-01-01T00:00:30Z\"\n}", json);
    String xml = ObjectMapperProvider.getObjectMapper(ACCEPT_TYPE.XML).writeValueAsString(bean);
    assertEquals("<Bean>\n  <when>1970-01-01T00:00:30Z</when>\n</Bean>\n", xml);

    ObjectMapper jsonMapper = ObjectMapperProvider.getObjectMapper(ACCEPT_TYPE.JSON);
    // number is an Object, so 1.10 keeps its scale only as a BigDecimal; inner given as "" must
    // read as null instead of failing.
    Bean read = jsonMapper.readValue("{\"when\":\"2026-12-17\",\"number\":1.10,\"inner\":\"\"}", Bean.class);
    assertEquals(new BigDecimal("1.10"), read.number);
    assertNull(read.inner);
    assertEquals(DateUtil.parseDate("2026-12-17"), read.when);
    // TEXT_XML must give the same XML mapper, reading the date-only value just as JSON did.
    Bean readXml = ObjectMapperProvider.getObjectMapper(ACCEPT_TYPE.TEXT_XML).readValue("<Bean><when>2026-12-17</when></Bean>", Bean.class);
    assertEquals(read.when, readXml.when);
  }

  @Test
  public void dateUtilParsesDateWithTimeOrDateAlone() throws Exception {
    assertEquals(Instant.parse("2026-12-17T10:20:30Z").toEpochMilli(), DateUtil.parseDate("2026-12-17T10:20:30Z").getTime());
    assertEquals("2026-12-17", new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.parseDate("2026-12-17")));
    try {
      // Neither pattern fits this day/month/year string, so ParseException must come out.
      DateUtil.parseDate("17/12/2026");
      assertTrue(false);
    } catch (ParseException expected) {
    }
  }
}
