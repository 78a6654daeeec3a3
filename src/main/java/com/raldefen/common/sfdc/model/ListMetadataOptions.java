package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * threads: how many list calls may run at once when the types are listed in batches.
 */
@Data
@Accessors(chain = true)
public class ListMetadataOptions {
  private int threads = 4;
}
