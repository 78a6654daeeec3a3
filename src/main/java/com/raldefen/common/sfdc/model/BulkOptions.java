/*
 * Bulk job settings; both flags start false, upsertField null, and setters chain.
 */
package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BulkOptions {
	private boolean pkChunking;
	private String upsertField;
	private boolean parallel;
}
