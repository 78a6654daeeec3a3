/*
 * Wraps a list of records and, at construction, picks out the errored ones; success means none
 * errored, and getErrors merges their messages without duplicates.
 */
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MetadataSaveResult {
	
	private List<MetadataRecord> records = new ArrayList<>();
	/**
	 * Computed once in the constructor, so replacing records later through the setter leaves it
	 * unchanged.
	 */
	private List<MetadataRecord> errorRecords;
	
	public MetadataSaveResult(List<MetadataRecord> records) {
		this.records = records;
		this.errorRecords = records.stream()
				.filter(r -> r.isErrored())
				.collect(Collectors.toList());
	}
	
	public boolean isSuccess() {
		return errorRecords.isEmpty();
	}
	
	public List<String> getErrors() {
		return errorRecords.stream().flatMap(r -> r.getErrors().stream()).distinct().collect(Collectors.toList());
	}
	
}
