package com.raldefen.common.core.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raldefen.common.core.exception.SysEx;

import java.io.IOException;

/**
 * JSON reading and copying; properties the target class does not have are skipped.
 */
public class JsonMapper {
  public static final JsonMapper INSTANCE = new JsonMapper();

  private final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  /**
   * A copy made through JSON, so it shares no mutable state with the original.
   */
  @SuppressWarnings("unchecked")
  public <T> T deepClone(T value) {
    return value == null ? null : (T) mapper.convertValue(value, value.getClass());
  }

  /**
   * The value converted to cls through JSON, property by property.
   */
  public <T> T convert(Object value, Class<T> cls) {
    return mapper.convertValue(value, cls);
  }

  public <T> T read(byte[] json, Class<T> cls) {
    try {
      return mapper.readValue(json, cls);
    } catch (IOException e) {
      throw SysEx.handle(e);
    }
  }
}
