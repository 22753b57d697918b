/*
 * Wraps an expiry Date where the epoch instant Date(0) means no limit: unlimited() uses it,
 * hasDate() is false for it, and toString then prints "-" instead of yyyy-MM-dd.
 */
package se.zalvivex.plpp.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ExpiryDate {
  private final Date date;

  private ExpiryDate(Date date){this.date = date;}

  public static ExpiryDate of(Date date) {
    return new ExpiryDate(date);
  }

  public static ExpiryDate unlimited() {
    return new ExpiryDate(new Date(0));
  }

  public boolean hasDate(){
    return date.getTime() != 0;
  }

  public String toString() {
    return hasDate() ? new SimpleDateFormat("yyyy-MM-dd").format(date) : "-";
  }
}
