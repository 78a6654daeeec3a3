/*
 * A plain bean of seventeen string fields; Lombok generates getters, setters, equals, hashCode and
 * toString.
 */
package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * With chain accessors each generated setter returns this, so several fields can be set in one
 * expression.
 */
@Data
@Accessors(chain = true)
public class IdRespUrls {
    private String customDomain;
    private String enterprise;
    private String feedElements;
    private String feedItems;
    private String feeds;
    private String groups;
    private String metadata;
    private String partner;
    private String profile;
    private String query;
    private String recent;
    private String rest;
    private String search;
    private String sobjects;
    private String toolingRest;
    private String toolingSoap;
    private String users;
}
