package com.appspot.bytestormcoupons.entitlements.model;

import com.google.api.client.json.GenericJson;

import com.google.api.client.util.Key;

/**
 * Model definition for EntitlementRequest.
 */
public final class EntitlementRequest extends GenericJson {

  /**
   * The 'entitlementPattern'
   */
  @Key private String entitlementPattern;

  /**
   * The 'grantorType'
   */
  @Key private String grantorType;

  /**
   * @return The value for the 'entitlementPattern'
   */
  public String getEntitlementPattern() {
    // Passed through unparsed; this class does not check its syntax.
    return entitlementPattern;
  }

  /**
   * @return The value for the 'grantorType'
   */
  public String getGrantorType() {
    // Free-form string; null when the request leaves it out.
    return grantorType;
  }

  /**
   * @param entitlementPattern The value for the 'entitlementPattern'
   */
  public EntitlementRequest setEntitlementPattern(String entitlementPattern) {
    this.entitlementPattern = entitlementPattern;
    // Setters return this, so one request can be built in a single expression.
    return this;
  }

  /**
   * @param grantorType The value for the 'grantorType'
   */
  public EntitlementRequest setGrantorType(String grantorType) {
    this.grantorType = grantorType;
    return this;
  }

  @Override
  public EntitlementRequest set(String fieldName, Object value) {
    // The cast narrows the inherited result so calls chain on EntitlementRequest.
    return (EntitlementRequest) super.set(fieldName, value);
  }

  @Override
  public EntitlementRequest clone() {
    return (EntitlementRequest) super.clone();
  }

}
