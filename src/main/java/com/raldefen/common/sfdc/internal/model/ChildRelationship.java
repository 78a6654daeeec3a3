/*
 * Holds one child relationship's fields as a mutable bean; Lombok generates accessors, equals,
 * hashCode and toString, and setters return this for chaining.
 */
package com.raldefen.common.sfdc.internal.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain=true)
public class ChildRelationship {

	/**
	 * Boolean wrappers stay null when never set.
	 */
	private Boolean cascadeDelete;
	private String childSObject;
	private Boolean deprecatedAndHidden;
	private String field;
	private List<Object> junctionIdListNames;
	private List<Object> junctionReferenceTo;
	private String relationshipName;
	private Boolean restrictedDelete;

}
