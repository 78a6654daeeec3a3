/*
 * Holds one user identity record as mutable fields, with nested photo, status and URL objects;
 * Lombok generates accessors, equals, hashCode and toString, and chained setters return this.
 */
package com.raldefen.common.sfdc.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IdResp {
  private Boolean active;
  private String addrCity;
  private String addrCountry;
  private String addrState;
  private String addrStreet;
  private String addrZip;
  private Boolean assertedUser;

  private String displayName;
  private String email;
  private Boolean emailVerified;
  private String firstName;
  private String id;
  private Boolean isLightningLoginUser;
  private String language;
  private String lastModifiedDate;
  private String lastName;
  private String locale;
  private String mobilePhone;
  private Boolean mobilePhoneVerified;
  private String nickName;
  private String organizationId;
  private IdRespPhotos photos;
  private IdRespStatus status;
  private String timezone;
  private IdRespUrls urls;
  private String userId;
  private String userType;
  private String username;
  /**
   * A primitive long, so it reads 0 when never set, while the Boolean fields stay null.
   */
  private long utcOffset;
}
