/*
 * Models one Salesforce-style sobject field's describe metadata and turns it into display text.
 * getTypeDerived maps the raw type to a readable kind, and getTypeExtended adds sizes, picklist
 * counts or referenced sobjects on top of it. Both results are built on the first call and kept in
 * transient fields. Later changes to type, length, relationshipOrder, calculatedFormula, precision
 * or the lists are not picked up, so set the field's data before reading either value.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

@Data
@Accessors(chain = true)
public class SobjectField implements UILabelProvider {
	private boolean aggregatable;
	private boolean aiPredictionField;
	private boolean autoNumber;
	private long byteLength;
	private boolean calculated;
	private boolean cascadeDelete;
	private boolean caseSensitive;
	private boolean createable;
	private boolean custom;
	private boolean defaultedOnCreate;
	private boolean dependentPicklist;
	private boolean deprecatedAndHidden;
	private Integer digits;
	private boolean displayLocationInDecimal;
	private boolean encrypted;
	private boolean externalId;
	private boolean filterable;
	private boolean formulaTreatNullNumberAsZero;
	private boolean groupable;
	private boolean highScaleNumber;
	private boolean htmlFormatted;
	private boolean idLookup;
	private String label;
	private Integer length;
	private String name;
    private boolean nameField;
	private boolean namePointing;
	private boolean nillable;
	private boolean permissionable;
	private boolean polymorphicForeignKey;
	private Integer precision;
	private boolean queryByDistance;
	private boolean restrictedDelete;
	private boolean restrictedPicklist;
	private Integer scale;
    private boolean searchPrefilterable;
    private String soapType;
	private boolean sortable;
	/**
	 * Starts as string and setType never stores null, so getUILabel and buildTypeDerived can call
	 * methods on it without a null check.
	 */
	private SfdcFieldType type = SfdcFieldType.string;
	private boolean unique;
	private boolean updateable;
    private boolean writeRequiresMasterRead;
	/**
	 * These lists start empty rather than null, which lets getParentSobject call isEmpty and
	 * buildTypeExtended count values or join names directly.
	 */
	private List<PicklistValue> picklistValues = new ArrayList<>();
    private List<String> referenceTo = new ArrayList<>();

    private boolean formula;
	private boolean required;
    private String calculatedFormula;
    private String formulaExpression;
    private String parentFieldName;
    
    /**
     * Only its nullness is read here: null means the reference is shown as Lookup, any value as
     * Master/Detail.
     */
    private Integer relationshipOrder;
	private String sobject;
	private List<String> parentSobjects = new ArrayList<>();
    /**
     * Transient caches for the derived and extended type text, filled on first read and left out
     * of Java serialization.
     */
    private transient String typeDerived;
    private transient String typeExtended;

    public SobjectField setType(SfdcFieldType type) {
        // The string type is passed to firstNotNull as the fallback for a null argument.
        this.type = Dtils.firstNotNull(type, SfdcFieldType.string);
        return this;
    }
    
    /**
     * The first entry of parentSobjects is the parent, and an empty list gives null.
     */
    public String getParentSobject() {
    		if (parentSobjects.isEmpty()) {
    			return null;
    		}
    		
    		return getParentSobjects().get(0);
    }
    
    // Example like OwnerId on User sobject
    public boolean isSelfParentField() {
    		// sobject must be set, and a null parent gives false, since equalsIgnoreCase(null)
    		// returns false.
    		return (type == SfdcFieldType.reference) && sobject.equalsIgnoreCase(getParentSobject());
    }
    
    public String getUILabel() {
       	 // Produces "label (name - code)", with an asterisk after the code when the field is
       	 // required.
       	 return label + " (" + name + " - " + getType().getCode() + (isRequired() ? "*" : "") + ")";
    }

    public boolean isId() {
        // The name must be set, and the match ignores case, so "ID" also counts.
        return getName().equalsIgnoreCase("Id");
    }

    public String getTypeDerived() {
        if (typeDerived == null) {
            typeDerived = buildTypeDerived();
        }
        return typeDerived;
    }

    /**
     * Each step starts from the type's UI label and may overwrite it, so later checks see the
     * earlier result. A double becomes "Number" before the calculated check tests for "Number".
     */
    private String buildTypeDerived() {
        SfdcFieldType ftype = getType();
        String type = ftype.getUILabel();

        if (ftype.isDouble()) {
            // unify to number
            type = "Number";
        }

        // check if its lookup or master detail
        if (ftype.isReference()) {

            if (getRelationshipOrder() == null) {
                type = "Lookup";
            } else {
                type = "Master/Detail";
            }
        }

        // Calculated wins over auto number and the text area check, so a calculated text area
        // field becomes "Formula Text" or "Formula".
        if (isCalculated()) {

            if (type.equalsIgnoreCase("Number")
                    || type.equalsIgnoreCase("Double")) {

                // A calculated number with a blank formula is shown as a rollup summary.
                if (Dtils.isBlank(getCalculatedFormula())) {
                    type = "Rollup Summary";
                } else {
                    type = "Formula Number";
                }
            } else if (type.equalsIgnoreCase("Text") || type.equalsIgnoreCase("String")) {
                type = "Formula Text";
            } else if (type.equalsIgnoreCase("Percent")) {
                type = "Formula Percent";
            } else if (type.equalsIgnoreCase("Currency")) {
                type = "Formula Currency";
            } else if (type.equalsIgnoreCase("Date")) {
                type = "Formula Date";
            } else if (type.equalsIgnoreCase("Datetime")) {
                type = "Formula Datetime";
            } else if (type.equalsIgnoreCase("Boolean")) {
                type = "Formula Boolean";
            } else {
                type = "Formula";
            }
        } else if (isAutoNumber()) {
            type = "Auto Number";
        } else if (type.equalsIgnoreCase("Text Area")) {
            // Length is unboxed here, so it must be set for text area fields. For example, 32768
            // with htmlFormatted set gives "Text Area Rich", and 255 stays "Text Area".
            if (getLength() <= 255) {
                type = "Text Area";
            } else {
                if (isHtmlFormatted()) {
                    type = "Text Area Rich";
                } else {
                    type = "Text Area Long";
                }
            }
        }

        return type;
    }
    
    public String getTypeExtended() {
    		if (typeExtended == null) {
    			typeExtended = buildTypeExtended();
    		}
    		return typeExtended;
    }

    private String buildTypeExtended() {
    		// Display precision and scale for number and percent fields
    		// Display length for text fields
    		// Display picklist values count for picklist field
    		// Display referenced sobjects for lookup and master/detail fields

    		String type = getTypeDerived();
    	
    		if (type.equals("Number") || type.equals("Double") || type.equals("Percent") 
    				|| type.equals("Formula Percent") || type.equals("Formula Number")) 
    		{
    			// Null precision or scale print as "null". Precision 18 and scale 2 give "Number
    			// (18, 2)".
    			type += " (" + getPrecision() + ", " + getScale() + ")" ;
    		} else if (type.contains("Text")) {
    			// This matches every text-like label, including the formula and text area
    			// variants, e.g. "Text Area Long (32768)".
    			type += " (" + getLength() + ")" ;
    		} else if (type.equals("Picklist") || type.equals("Multi Picklist")) {
    			// For example, a picklist with three values becomes "Picklist (3 values)".
    			type += " (" + getPicklistValues().size() + " values)" ;
    		} else if (type.equalsIgnoreCase("Lookup") || type.equalsIgnoreCase("Master/Detail")) {
    			// For example, referenceTo [Account, Contact] on a lookup gives "Lookup (Account,
    			// Contact)".
    			type += " (" + Dtils.join(getReferenceTo(), ", ") + ")" ;
    		}
    			
    		return type;
    }

}
