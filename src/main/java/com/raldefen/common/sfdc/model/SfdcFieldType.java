/*
 * Maps the field type codes the APIs return to constants, each with a UI label. fromCode turns a
 * code into a constant, and Jackson uses it to read codes from JSON. isDouble and isReference test
 * for a single constant each.
 */
package com.raldefen.common.sfdc.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.raldefen.common.core.utils.UILabelProvider;

/**
 * Field types by the code the APIs give them ("int", "textarea" ...), each with the label a person
 * sees.
 */
public enum SfdcFieldType implements UILabelProvider {
  string("string", "Text"),
  picklist("picklist", "Picklist"),
  multipicklist("multipicklist", "Multi Picklist"),
  combobox("combobox", "Combobox"),
  reference("reference", "Lookup"),
  base64("base64", "Base64"),
  /**
   * Codes that are Java keywords (boolean, int, double, long) get a leading underscore in the
   * constant name; the code string keeps the plain word.
   */
  _boolean("boolean", "Boolean"),
  currency("currency", "Currency"),
  textarea("textarea", "Text Area"),
  _int("int", "Number"),
  _double("double", "Double"),
  percent("percent", "Percent"),
  phone("phone", "Phone"),
  id("id", "Id"),
  date("date", "Date"),
  datetime("datetime", "Datetime"),
  time("time", "Time"),
  url("url", "URL"),
  email("email", "Email"),
  encryptedstring("encryptedstring", "Text (Encrypted)"),
  datacategorygroupreference("datacategorygroupreference", "Data Category Group Reference"),
  location("location", "Geolocation"),
  address("address", "Address"),
  anyType("anyType", "Any Type"),
  json("json", "JSON"),
  complexvalue("complexvalue", "Complex Value"),
  /**
   * Shares the "Number" label with _int, so the label alone cannot tell the two apart.
   */
  _long("long", "Number");

  private final String code;
  private final String uiLabel;

  SfdcFieldType(String code, String uiLabel) {
    this.code = code;
    this.uiLabel = uiLabel;
  }

  /**
   * The type of that code, ignoring case; an unknown or null code gives null.
   */
  @JsonCreator
  public static SfdcFieldType fromCode(String code) {
    for (SfdcFieldType type : values()) {
      // A constant's code is never null, so calling equalsIgnoreCase on it lets a null argument
      // fall through to null.
      if (type.code.equalsIgnoreCase(code)) {
        return type;
      }
    }
    return null;
  }

  public String getCode() {
    return code;
  }

  @Override
  public String getUILabel() {
    return uiLabel;
  }

  /**
   * Only _double counts; currency and percent do not.
   */
  public boolean isDouble() {
    return this == _double;
  }

  public boolean isReference() {
    return this == reference;
  }
}
