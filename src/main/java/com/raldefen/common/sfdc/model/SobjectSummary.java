/*
 * Models the summary of one object type as a mutable bean with chained setters, plus an ObjectType
 * classification derived from the API name. Classification runs eagerly in setName and lazily in
 * getObjectType, then is cached in objectType; setObjectType can override it until the next
 * setName. Because initObjectType reads the customSettings flag, setCustomSettings must be called
 * before setName for a __c or __b name to be classed as custom settings. getCrud, toString, equals
 * and hashCode read the stored fields. The last three also go through getObjectType, so they can
 * trigger and cache classification as a side effect.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.sfdc.SfdcRefData;

/**
 * Every setter returns this so calls can chain; no constructor is declared, so a new instance
 * starts with all flags false and all references null.
 */
public class SobjectSummary {
    private boolean activateable;
    private boolean compactLayoutable;
    private boolean createable;
    private boolean custom;
    private boolean customSetting;
    private boolean deletable;
    private boolean deprecatedAndHidden;
    private boolean feedEnabled;
    private boolean hasSubtypes;
    private boolean isSubtype;
    private String keyPrefix;
    private String label;
    private String labelPlural;
    private boolean layoutable;
    private boolean mergeable;
    private boolean mruEnabled;
    private String name;
    private boolean queryable;
    private boolean replicateable;
    private boolean retrieveable;
    private boolean searchLayoutable;
    private boolean searchable;
    private boolean triggerable;
    private boolean undeletable;
    private boolean updateable;
    private String namespace;
    /**
     * Read by initObjectType to split __c and __b names into custom_settings or custom_data; the
     * similarly named customSetting field above plays no part in classification.
     */
    private boolean customSettings;
    private boolean customFieldable;
    /**
     * Cached classification; null until initObjectType runs, either from setName or on the first
     * getObjectType call.
     */
    private ObjectType objectType;
    private boolean partnerApiObject;

    /**
     * Builds a permission code from four flags in fixed C, R, U, D order, with queryable standing
     * for R; e.g. createable and queryable only gives "CR", and no flags set gives an empty
     * string.
     */
    public String getCrud() {
        StringBuilder sb = new StringBuilder();
        if (createable) sb.append("C");
        if(queryable ) sb.append("R");
        if(updateable) sb.append("U");
        if(deletable) sb.append("D");
        return sb.toString();
    }

    /**
     * Storing the name reclassifies at once, replacing any value set through setObjectType; a null
     * name makes initObjectType throw NullPointerException from toLowerCase.
     */
    public SobjectSummary setName(String name) {
        this.name = name;
        initObjectType();
        return this;
    }

    /**
     * Classifies on first use only when nothing is cached, so a non-null name is needed at that
     * point; later calls return the cached value even if customSettings has changed since.
     */
    public ObjectType getObjectType() {
        if (objectType == null) initObjectType();
        return objectType;
    }

    /**
     * Tests suffixes of the lowercased name in a fixed order and stops at the first match, so
     * earlier checks win: e.g. "Invoice__Share" becomes "invoice__share", ends with "share" and is
     * classed as sharing before the __c test is reached, and "Order__History" lands on history the
     * same way.
     */
    void initObjectType(){
        String name = getName().toLowerCase();
        // Names such as "Invoice__Feed" or "Invoice__Tag" end in one of these suffixes rather than
        // __c, so they are caught here and never reach the custom branches.
        if (name.endsWith("tag")) {
            objectType = ObjectType.tag;
        } else if (name.endsWith("history")) {
            objectType = ObjectType.history;
        } else if (name.endsWith("feed")) {
            objectType = ObjectType.feed;
        } else if (name.endsWith("localization")) {
            objectType = ObjectType.localization;
        } else if (name.endsWith("__datacategoryselection")) {
            objectType = ObjectType.data_category;
        } else if (name.endsWith("votestat") || name.endsWith("viewstat")) {
            objectType = ObjectType.stats;
        } else if (name.endsWith("__kav") || name.endsWith("__ka")) {
            objectType = ObjectType.knowledge_article;
        } else if (name.endsWith("ownersharingrule") || name.endsWith("share")) {
            objectType = ObjectType.sharing;
        } else if (name.endsWith("__c") || name.endsWith("__b")) {
            if (isCustomSettings()) {
                objectType = ObjectType.custom_settings;
            } else {
                objectType = ObjectType.custom_data;
            }
        } else if (name.endsWith("__mdt")) {
            objectType = ObjectType.custom_metadata;
        } else if (SfdcRefData.INSTANCE.isMetadataObject(name)) {
            objectType = ObjectType.metadata;
        } else {
            objectType = ObjectType.standard_data;
        }
    }

    @Override
    public String toString() {
        return label + " [" + name + ", " + getObjectType() + "]";
    }

    public boolean isActivateable() {
        return this.activateable;
    }

    public boolean isCompactLayoutable() {
        return this.compactLayoutable;
    }

    public boolean isCreateable() {
        return this.createable;
    }

    public boolean isCustom() {
        return this.custom;
    }

    public boolean isCustomSetting() {
        return this.customSetting;
    }

    public boolean isDeletable() {
        return this.deletable;
    }

    public boolean isDeprecatedAndHidden() {
        return this.deprecatedAndHidden;
    }

    public boolean isFeedEnabled() {
        return this.feedEnabled;
    }

    public boolean isHasSubtypes() {
        return this.hasSubtypes;
    }

    public boolean isSubtype() {
        return this.isSubtype;
    }

    public String getKeyPrefix() {
        return this.keyPrefix;
    }

    public String getLabel() {
        return this.label;
    }

    public String getLabelPlural() {
        return this.labelPlural;
    }

    public boolean isLayoutable() {
        return this.layoutable;
    }

    public boolean isMergeable() {
        return this.mergeable;
    }

    public boolean isMruEnabled() {
        return this.mruEnabled;
    }

    public String getName() {
        return this.name;
    }

    public boolean isQueryable() {
        return this.queryable;
    }

    public boolean isReplicateable() {
        return this.replicateable;
    }

    public boolean isRetrieveable() {
        return this.retrieveable;
    }

    public boolean isSearchLayoutable() {
        return this.searchLayoutable;
    }

    public boolean isSearchable() {
        return this.searchable;
    }

    public boolean isTriggerable() {
        return this.triggerable;
    }

    public boolean isUndeletable() {
        return this.undeletable;
    }

    public boolean isUpdateable() {
        return this.updateable;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public boolean isCustomSettings() {
        return this.customSettings;
    }

    public boolean isCustomFieldable() {
        return this.customFieldable;
    }

    public boolean isPartnerApiObject() {
        return this.partnerApiObject;
    }

    public SobjectSummary setActivateable(boolean activateable) {
        this.activateable = activateable;
        return this;
    }

    public SobjectSummary setCompactLayoutable(boolean compactLayoutable) {
        this.compactLayoutable = compactLayoutable;
        return this;
    }

    public SobjectSummary setCreateable(boolean createable) {
        this.createable = createable;
        return this;
    }

    public SobjectSummary setCustom(boolean custom) {
        this.custom = custom;
        return this;
    }

    public SobjectSummary setCustomSetting(boolean customSetting) {
        this.customSetting = customSetting;
        return this;
    }

    public SobjectSummary setDeletable(boolean deletable) {
        this.deletable = deletable;
        return this;
    }

    public SobjectSummary setDeprecatedAndHidden(boolean deprecatedAndHidden) {
        this.deprecatedAndHidden = deprecatedAndHidden;
        return this;
    }

    public SobjectSummary setFeedEnabled(boolean feedEnabled) {
        this.feedEnabled = feedEnabled;
        return this;
    }

    public SobjectSummary setHasSubtypes(boolean hasSubtypes) {
        this.hasSubtypes = hasSubtypes;
        return this;
    }

    public SobjectSummary setSubtype(boolean isSubtype) {
        this.isSubtype = isSubtype;
        return this;
    }

    public SobjectSummary setKeyPrefix(String keyPrefix) {
        this.keyPrefix = keyPrefix;
        return this;
    }

    public SobjectSummary setLabel(String label) {
        this.label = label;
        return this;
    }

    public SobjectSummary setLabelPlural(String labelPlural) {
        this.labelPlural = labelPlural;
        return this;
    }

    public SobjectSummary setLayoutable(boolean layoutable) {
        this.layoutable = layoutable;
        return this;
    }

    public SobjectSummary setMergeable(boolean mergeable) {
        this.mergeable = mergeable;
        return this;
    }

    public SobjectSummary setMruEnabled(boolean mruEnabled) {
        this.mruEnabled = mruEnabled;
        return this;
    }

    public SobjectSummary setQueryable(boolean queryable) {
        this.queryable = queryable;
        return this;
    }

    public SobjectSummary setReplicateable(boolean replicateable) {
        this.replicateable = replicateable;
        return this;
    }

    public SobjectSummary setRetrieveable(boolean retrieveable) {
        this.retrieveable = retrieveable;
        return this;
    }

    public SobjectSummary setSearchLayoutable(boolean searchLayoutable) {
        this.searchLayoutable = searchLayoutable;
        return this;
    }

    public SobjectSummary setSearchable(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    public SobjectSummary setTriggerable(boolean triggerable) {
        this.triggerable = triggerable;
        return this;
    }

    public SobjectSummary setUndeletable(boolean undeletable) {
        this.undeletable = undeletable;
        return this;
    }

    public SobjectSummary setUpdateable(boolean updateable) {
        this.updateable = updateable;
        return this;
    }

    public SobjectSummary setNamespace(String namespace) {
        this.namespace = namespace;
        return this;
    }

    /**
     * Does not touch an already cached objectType; to affect classification, call this before
     * setName, or call setName again afterwards.
     */
    public SobjectSummary setCustomSettings(boolean customSettings) {
        this.customSettings = customSettings;
        return this;
    }

    public SobjectSummary setCustomFieldable(boolean customFieldable) {
        this.customFieldable = customFieldable;
        return this;
    }

    /**
     * Overrides the derived classification until the next setName reclassifies; passing null makes
     * the next getObjectType recompute from the name.
     */
    public SobjectSummary setObjectType(ObjectType objectType) {
        this.objectType = objectType;
        return this;
    }

    public SobjectSummary setPartnerApiObject(boolean partnerApiObject) {
        this.partnerApiObject = partnerApiObject;
        return this;
    }

    /**
     * Compares every field, including the type through getObjectType, so comparing two summaries
     * can classify both, and needs non-null names on any side whose type is not yet cached.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SobjectSummary)) return false;
        final SobjectSummary other = (SobjectSummary) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // with a plain SobjectSummary, which keeps equals symmetric when subclasses add fields.
        if (!other.canEqual(this)) return false;
        if (this.isActivateable() != other.isActivateable()) return false;
        if (this.isCompactLayoutable() != other.isCompactLayoutable()) return false;
        if (this.isCreateable() != other.isCreateable()) return false;
        if (this.isCustom() != other.isCustom()) return false;
        if (this.isCustomSetting() != other.isCustomSetting()) return false;
        if (this.isDeletable() != other.isDeletable()) return false;
        if (this.isDeprecatedAndHidden() != other.isDeprecatedAndHidden()) return false;
        if (this.isFeedEnabled() != other.isFeedEnabled()) return false;
        if (this.isHasSubtypes() != other.isHasSubtypes()) return false;
        if (this.isSubtype() != other.isSubtype()) return false;
        final Object this$keyPrefix = this.getKeyPrefix();
        final Object other$keyPrefix = other.getKeyPrefix();
        // Null-safe comparison: two nulls count as equal, null against non-null does not.
        if (this$keyPrefix == null ? other$keyPrefix != null : !this$keyPrefix.equals(other$keyPrefix)) return false;
        final Object this$label = this.getLabel();
        final Object other$label = other.getLabel();
        if (this$label == null ? other$label != null : !this$label.equals(other$label)) return false;
        final Object this$labelPlural = this.getLabelPlural();
        final Object other$labelPlural = other.getLabelPlural();
        if (this$labelPlural == null ? other$labelPlural != null : !this$labelPlural.equals(other$labelPlural))
            return false;
        if (this.isLayoutable() != other.isLayoutable()) return false;
        if (this.isMergeable() != other.isMergeable()) return false;
        if (this.isMruEnabled() != other.isMruEnabled()) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        if (this.isQueryable() != other.isQueryable()) return false;
        if (this.isReplicateable() != other.isReplicateable()) return false;
        if (this.isRetrieveable() != other.isRetrieveable()) return false;
        if (this.isSearchLayoutable() != other.isSearchLayoutable()) return false;
        if (this.isSearchable() != other.isSearchable()) return false;
        if (this.isTriggerable() != other.isTriggerable()) return false;
        if (this.isUndeletable() != other.isUndeletable()) return false;
        if (this.isUpdateable() != other.isUpdateable()) return false;
        final Object this$namespace = this.getNamespace();
        final Object other$namespace = other.getNamespace();
        if (this$namespace == null ? other$namespace != null : !this$namespace.equals(other$namespace)) return false;
        if (this.isCustomSettings() != other.isCustomSettings()) return false;
        if (this.isCustomFieldable() != other.isCustomFieldable()) return false;
        final Object this$objectType = this.getObjectType();
        final Object other$objectType = other.getObjectType();
        if (this$objectType == null ? other$objectType != null : !this$objectType.equals(other$objectType))
            return false;
        if (this.isPartnerApiObject() != other.isPartnerApiObject()) return false;
        return true;
    }

    /**
     * A subclass that adds state should override this to accept only its own type, so that it and
     * its parent never compare equal.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SobjectSummary;
    }

    @Override
    public int hashCode() {
        // Folds each field in declaration order as result = result * 59 + term, using 79 for true,
        // 97 for false and 43 for null; int arithmetic wraps silently on overflow. E.g. an
        // activateable summary holds 1 * 59 + 79 = 138 after the first field.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isActivateable() ? 79 : 97);
        result = result * PRIME + (this.isCompactLayoutable() ? 79 : 97);
        result = result * PRIME + (this.isCreateable() ? 79 : 97);
        result = result * PRIME + (this.isCustom() ? 79 : 97);
        result = result * PRIME + (this.isCustomSetting() ? 79 : 97);
        result = result * PRIME + (this.isDeletable() ? 79 : 97);
        result = result * PRIME + (this.isDeprecatedAndHidden() ? 79 : 97);
        result = result * PRIME + (this.isFeedEnabled() ? 79 : 97);
        result = result * PRIME + (this.isHasSubtypes() ? 79 : 97);
        result = result * PRIME + (this.isSubtype() ? 79 : 97);
        final Object $keyPrefix = this.getKeyPrefix();
        result = result * PRIME + ($keyPrefix == null ? 43 : $keyPrefix.hashCode());
        final Object $label = this.getLabel();
        result = result * PRIME + ($label == null ? 43 : $label.hashCode());
        final Object $labelPlural = this.getLabelPlural();
        result = result * PRIME + ($labelPlural == null ? 43 : $labelPlural.hashCode());
        result = result * PRIME + (this.isLayoutable() ? 79 : 97);
        result = result * PRIME + (this.isMergeable() ? 79 : 97);
        result = result * PRIME + (this.isMruEnabled() ? 79 : 97);
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        result = result * PRIME + (this.isQueryable() ? 79 : 97);
        result = result * PRIME + (this.isReplicateable() ? 79 : 97);
        result = result * PRIME + (this.isRetrieveable() ? 79 : 97);
        result = result * PRIME + (this.isSearchLayoutable() ? 79 : 97);
        result = result * PRIME + (this.isSearchable() ? 79 : 97);
        result = result * PRIME + (this.isTriggerable() ? 79 : 97);
        result = result * PRIME + (this.isUndeletable() ? 79 : 97);
        result = result * PRIME + (this.isUpdateable() ? 79 : 97);
        final Object $namespace = this.getNamespace();
        result = result * PRIME + ($namespace == null ? 43 : $namespace.hashCode());
        result = result * PRIME + (this.isCustomSettings() ? 79 : 97);
        result = result * PRIME + (this.isCustomFieldable() ? 79 : 97);
        // Uses the derived type just as equals does, so equal summaries hash equally; like equals,
        // this can trigger classification.
        final Object $objectType = this.getObjectType();
        result = result * PRIME + ($objectType == null ? 43 : $objectType.hashCode());
        result = result * PRIME + (this.isPartnerApiObject() ? 79 : 97);
        return result;
    }
}
