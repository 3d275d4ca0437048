package com.cc.rest.util;

import com.cc.rest.jersey.ObjectMapperProvider;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class DateUtil {

  /**
   * Parses a date with time (DATE_FORMAT_ISO8601) or, where that fails, a date alone
   * (DATE_FORMAT_ISO8601_WITHOUT_TIME); neither fitting throws ParseException.
   */
  public static Date parseDate(String date) throws ParseException {
    try {
      return ((DateFormat) ObjectMapperProvider.DATE_FORMAT_ISO8601.clone()).parse(date);
    } catch (ParseException e) {
      return ((DateFormat) ObjectMapperProvider.DATE_FORMAT_ISO8601_WITHOUT_TIME.clone()).parse(date);
    }
  }
}
