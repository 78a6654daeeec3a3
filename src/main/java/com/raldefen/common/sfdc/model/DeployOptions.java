/*
 * Deploy settings with chained Lombok setters; most flags start false, but rollbackOnError and
 * singlePackage start true.
 */
package com.raldefen.common.sfdc.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DeployOptions {
    private boolean allowMissingFiles;
    private boolean autoUpdatePackage;
    private boolean ignoreWarnings;
    private boolean performRetrieve;
    private boolean purgeOnDelete;
    private boolean rollbackOnError = true;
    private boolean singlePackage = true;
    /**
     * Starts as an empty list rather than null, so callers can add to it directly.
     */
    private List<DeployTransformation> standardTransformations = new ArrayList<>();
    private boolean checkOnly;
    private int maxPollRequests = 500;
    private TestLevel testLevel = TestLevel.Default;
    /**
     * Also starts empty, never null, unless a caller sets it to null.
     */
    private List<String> runTests = new ArrayList<>();
}
