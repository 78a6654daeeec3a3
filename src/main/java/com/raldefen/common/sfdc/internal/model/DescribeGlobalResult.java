/*
 * Carries an encoding, a batch size limit and a list of object summaries, with Lombok-generated
 * accessors and chained setters.
 */
package com.raldefen.common.sfdc.internal.model;

import com.raldefen.common.sfdc.model.SobjectSummary;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain=true)
public class DescribeGlobalResult {

	private String encoding;
	/**
	 * Primitive, so it reads zero until set.
	 */
	private long maxBatchSize;
	private List<SobjectSummary> sobjects;

}
