// Stand-in for the JSON class of the JSON library the SDK imports, which cannot be had here. It
// hands on to Jackson databind: objects are mapped by their fields (names from @JSONField), getters
// and setters are not used, unknown keys are ignored and nulls are not written. In untyped places
// (Object values) JSON objects come back as JSONObject, arrays as lists, whole numbers as Integer,
// Long or BigInteger and decimals as BigDecimal.
package com.alibaba.fastjson;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class JSON {
  private static final ObjectMapper MAPPER = createMapper();

  private JSON() {
  }

  public static String toJSONString(Object object) {
    try {
      return MAPPER.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public static JSONObject parseObject(String text) {
    return parseObject(text, JSONObject.class);
  }

  public static <T> T parseObject(String text, Class<T> clazz) {
    if (text == null || text.trim().isEmpty()) {
      return null;
    }
    try {
      return MAPPER.readValue(text, clazz);
    } catch (IOException e) {
      // Bad text throws IllegalArgumentException here, where fastjson throws its JSONException, so
      // code catching JSONException will not catch it.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  private static ObjectMapper createMapper() {
    ObjectMapper mapper = new ObjectMapper();
    mapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    mapper.setDefaultPropertyInclusion(
        JsonInclude.Value.construct(JsonInclude.Include.NON_NULL, JsonInclude.Include.NON_NULL));
    mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    mapper.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
      @Override
      public PropertyName findNameForSerialization(Annotated a) {
        JSONField field = a.getAnnotation(JSONField.class);
        return field != null ? PropertyName.construct(field.name()) : super.findNameForSerialization(a);
      }

      @Override
      public PropertyName findNameForDeserialization(Annotated a) {
        JSONField field = a.getAnnotation(JSONField.class);
        return field != null ? PropertyName.construct(field.name()) : super.findNameForDeserialization(a);
      }
    });
    SimpleModule module = new SimpleModule();
    module.addDeserializer(Object.class, new StdDeserializer<Object>(Object.class) {
      @Override
      public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return readUntyped(p);
      }
    });
    mapper.registerModule(module);
    return mapper;
  }

  private static Object readUntyped(JsonParser p) throws IOException {
    JsonToken token = p.currentToken();
    if (token == JsonToken.START_OBJECT || token == JsonToken.FIELD_NAME) {
      JSONObject object = new JSONObject();
      if (token == JsonToken.START_OBJECT) {
        token = p.nextToken();
      }
      for (; token == JsonToken.FIELD_NAME; token = p.nextToken()) {
        String name = p.currentName();
        p.nextToken();
        object.put(name, readUntyped(p));
      }
      return object;
    }
    if (token == JsonToken.START_ARRAY) {
      // Arrays come back as a plain ArrayList here, not fastjson's JSONArray.
      List<Object> list = new ArrayList<>();
      while (p.nextToken() != JsonToken.END_ARRAY) {
        list.add(readUntyped(p));
      }
      return list;
    }
    switch (token) {
      case VALUE_STRING:
        return p.getText();
      case VALUE_NUMBER_INT:
        return p.getNumberValue();
      case VALUE_NUMBER_FLOAT:
        return p.getDecimalValue();
      case VALUE_TRUE:
        return Boolean.TRUE;
      case VALUE_FALSE:
        return Boolean.FALSE;
      default:
        return null;
    }
  }
}
