package com.raldefen.common.sfdc.model;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings for a metadata retrieve. By default maxPollRequests is 500, packages is an empty list,
 * both flags are false, and retrieveDir and packageXml are null.
 */
@ToString
@EqualsAndHashCode
public class RetrieveOptions {
    /**
     * The maximum number of status request polls after the retrieve has started.
     */
    private int maxPollRequests = 500;

    /**
     * Destination for metadata files to be retrieved
     */
    private File retrieveDir;

    /**
     * Name of the package xml to use for the retrieve
     */
    private String packageXml;

    /**
     * List of packages to include in retrieve request.
     */
    private List<String> packages = new ArrayList<>();

    /**
     * If set to true, empty the destination folder
     */
    private boolean emptyTargetDir;

    /**
     * If set to true, warnings are ignored
     */
    private boolean ignoreWarnings;

    public int getMaxPollRequests() {
        return maxPollRequests;
    }

    public File getRetrieveDir() {
        return retrieveDir;
    }

    public String getPackageXml() {
        return packageXml;
    }

    public List<String> getPackages() {
        return packages;
    }

    public boolean isEmptyTargetDir() {
        return emptyTargetDir;
    }

    public boolean isIgnoreWarnings() {
        return ignoreWarnings;
    }

    /**
     * Not range-checked, so zero or negative values are stored as given.
     */
    public RetrieveOptions setMaxPollRequests(int maxPollRequests) {
        this.maxPollRequests = maxPollRequests;
        return this;
    }

    public RetrieveOptions setRetrieveDir(File retrieveDir) {
        this.retrieveDir = retrieveDir;
        return this;
    }

    public RetrieveOptions setPackageXml(String packageXml) {
        this.packageXml = packageXml;
        return this;
    }

    /**
     * Stores the given reference; a null replaces the default empty list, and getPackages then
     * returns null.
     */
    public RetrieveOptions setPackages(List<String> packages) {
        this.packages = packages;
        return this;
    }

    public RetrieveOptions setEmptyTargetDir(boolean emptyTargetDir) {
        this.emptyTargetDir = emptyTargetDir;
        return this;
    }

    public RetrieveOptions setIgnoreWarnings(boolean ignoreWarnings) {
        this.ignoreWarnings = ignoreWarnings;
        return this;
    }
}
