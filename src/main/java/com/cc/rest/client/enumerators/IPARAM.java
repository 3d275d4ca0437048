/*
 * Lets an implementing type, such as an enum, give its string value through one method.
 */
package com.cc.rest.client.enumerators;

public interface IPARAM {
	
	String getStringValue();
	
}
