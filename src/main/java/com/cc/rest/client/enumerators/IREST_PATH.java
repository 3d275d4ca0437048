/*
 * Lets an implementing type, such as an enum, give a URL path segment, as Example.Paths.ITEMS
 * gives "items".
 */
package com.cc.rest.client.enumerators;

public interface IREST_PATH {
	
	String getPath();
	
}
