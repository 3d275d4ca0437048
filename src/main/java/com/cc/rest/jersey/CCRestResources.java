/*
 * Sets up the Jersey application under the resources path, turns on Jackson, and scans this
 * package for resources and providers.
 */
package com.cc.rest.jersey;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

@ApplicationPath("resources")
public class CCRestResources extends ResourceConfig {

  public CCRestResources() {
    register(JacksonFeature.class);
    packages("com.cc.rest.jersey");
  }
}
