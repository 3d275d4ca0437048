/*
 * Checked exception that wraps a RestError and takes its message and cause from that error, which
 * must therefore be non-null.
 */
package com.cc.rest.error;

public class CCRestException extends Exception {

  private final RestError error;

  public CCRestException(RestError error) {
    super(error.getMessage(), error.getThrowable());
    this.error = error;
  }

  public RestError getError() {
    return error;
  }
}
