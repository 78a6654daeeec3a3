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
   * "true", ignoring case and surrounding blanks, is true; anything else, null included, is false.
   */
  public static boolean toBoolean(String value) {
    return value != null && Boolean.parseBoolean(value.trim());
  }

  public static OffsetDateTime toDateTime(Calendar calendar) {
    return calendar == null ? null
        : OffsetDateTime.ofInstant(calendar.toInstant(), ZoneOffset.UTC);
  }
}
