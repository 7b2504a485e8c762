package com.appspot.bytestormcoupons.entitlements.model;

import com.google.api.client.json.GenericJson;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for Entitlement.
 */
public final class Entitlement extends GenericJson {

  /**
   * The 'appId'
   */
  @Key private String appId;

  /**
   * The 'entitlement'
   */
  @Key private String entitlement;

  /**
   * The 'granted'
   */
  @Key private Boolean granted;

  /**
   * The 'grantors'
   */
  @Key private List<Grantor> grantors;

  /**
   * @return The value for the 'appId'
   */
  public String getAppId() {
    // Null when the JSON had no appId.
    return appId;
  }

  /**
   * @return The value for the 'entitlement'
   */
  public String getEntitlement() {
    return entitlement;
  }

  /**
   * @return The value for the 'granted'
   */
  public Boolean getGranted() {
    // Boxed, so null means the field was absent; unboxing it directly throws NullPointerException.
    return granted;
  }

  /**
   * @return The value for the 'grantors'
   */
  public List<Grantor> getGrantors() {
    // Returns the stored list itself, so changes made through it change this object.
    return grantors;
  }

  /**
   * @param appId The value for the 'appId'
   */
  public Entitlement setAppId(String appId) {
    this.appId = appId;
    // Returning this lets setters be chained on one Entitlement.
    return this;
  }

  /**
   * @param entitlement The value for the 'entitlement'
   */
  public Entitlement setEntitlement(String entitlement) {
    this.entitlement = entitlement;
    return this;
  }

  /**
   * @param granted The value for the 'granted'
   */
  public Entitlement setGranted(Boolean granted) {
    this.granted = granted;
    return this;
  }

  /**
   * @param grantors The value for the 'grantors'
   */
  public Entitlement setGrantors( List<Grantor> grantors) {
    // Stores the given list as is, without copying it.
    this.grantors = grantors;
    return this;
  }

  @Override
  public Entitlement set(String fieldName, Object value) {
    // Narrows the inherited return type so set calls chain on Entitlement.
    return (Entitlement) super.set(fieldName, value);
  }

  @Override
  public Entitlement clone() {
    return (Entitlement) super.clone();
  }

}
