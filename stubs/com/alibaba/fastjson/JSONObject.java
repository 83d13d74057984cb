// Stand-in for JSONObject of the JSON library the SDK imports, which cannot be had here: a JSON
// object as an ordered map. Parsing goes through the stand-in JSON class (Jackson underneath).
package com.alibaba.fastjson;

import java.util.LinkedHashMap;

/**
 * Keeps insertion order, where fastjson's default JSONObject wraps an unordered HashMap.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

  public static <T> T parseObject(String text, Class<T> clazz) {
    return JSON.parseObject(text, clazz);
  }

  // A value that is not a string comes back as its JSON text; null when the key is absent.
  public String getString(String key) {
    Object value = get(key);
    if (value == null || value instanceof String) {
      return (String) value;
    }
    return JSON.toJSONString(value);
  }
}
