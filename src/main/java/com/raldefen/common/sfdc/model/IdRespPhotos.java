/*
 * Holds two strings, picture and thumbnail; its setters return this for chaining.
 */
package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IdRespPhotos {
  private String picture;
  private String thumbnail;
}
