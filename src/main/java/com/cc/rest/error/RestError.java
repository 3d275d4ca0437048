/*
 * Describes a failed REST call: HTTP status, a short code, a message, a developer message, a link
 * for more information and an optional local cause. It is a plain bean with getters, setters and a
 * no-argument constructor, so Jackson can write it as a response body and read it back on the
 * other side. Example sends it with a 404, and CCRestException exposes it to callers.
 */
package com.cc.rest.error;

import com.cc.rest.http.HttpStatus;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class RestError {

  private HttpStatus status;
  private String code;
  private String message;
  private String developerMessage;
  private String moreInfoUrl;
  /**
   * Left out of serialized output, so the cause exists only where the error was built; after
   * deserialization this field is null.
   */
  @JsonIgnore
  private Throwable throwable;

  /**
   * Lets Jackson create an empty instance and then fill it through the setters.
   */
  public RestError() {
  }

  public RestError(HttpStatus status, String code, String message, String developerMessage,
      String moreInfoUrl, Throwable throwable) {
    this.status = status;
    this.code = code;
    this.message = message;
    this.developerMessage = developerMessage;
    this.moreInfoUrl = moreInfoUrl;
    this.throwable = throwable;
  }

  public HttpStatus getStatus() {
    return status;
  }

  public void setStatus(HttpStatus status) {
    this.status = status;
  }

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getDeveloperMessage() {
    return developerMessage;
  }

  public void setDeveloperMessage(String developerMessage) {
    this.developerMessage = developerMessage;
  }

  public String getMoreInfoUrl() {
    return moreInfoUrl;
  }

  public void setMoreInfoUrl(String moreInfoUrl) {
    this.moreInfoUrl = moreInfoUrl;
  }

  public Throwable getThrowable() {
    return throwable;
  }

  public void setThrowable(Throwable throwable) {
    this.throwable = throwable;
  }
}
