// Stand-in for @JSONField of the JSON library the SDK imports, which cannot be had here: the JSON name
// of a field, read by the stand-in JSON class when it maps objects.
package com.alibaba.fastjson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface JSONField {
  /**
   * Required here; fastjson defaults name to empty.
   */
  String name();
}
