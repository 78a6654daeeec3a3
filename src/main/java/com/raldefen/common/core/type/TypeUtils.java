package com.raldefen.common.core.type;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Comparator;
import java.util.function.Function;

public class TypeUtils {

  private TypeUtils() {
  }

  /**
   * Orders by the extracted key, nulls first.
   */
  public static <T, K extends Comparable<? super K>> Comparator<T> compare(Function<T, K> key) {
    return Comparator.comparing(key, Comparator.nullsFirst(Comparator.naturalOrder()));
  }

  /**
   * "true", "yes", "y" and "1" are true, ignoring case and surrounding blanks; anything else,
   * null included, is false.
   */
  public static boolean toBoolean(String value) {
    if (value == null) {
      return false;
    }
    String v = value.trim().toLowerCase();
    return v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("1");
  }

  public static OffsetDateTime toDateTime(Calendar calendar) {
    return calendar == null ? null
        : OffsetDateTime.ofInstant(calendar.toInstant(), ZoneOffset.UTC);
  }
}
