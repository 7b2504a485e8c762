package com.appspot.bytestormcoupons.entitlements.model;

import com.google.api.client.json.GenericJson;

import com.google.api.client.util.Key;

/**
 * Model definition for Grantor.
 */
public final class Grantor extends GenericJson {

  /**
   * The 'id'
   */
  @Key private String id;

  /**
   * The 'type'
   */
  @Key private String type;

  /**
   * @return The value for the 'id'
   */
  public String getId() {
    // Null when the JSON had no id; no format is enforced here.
    return id;
  }

  /**
   * @return The value for the 'type'
   */
  public String getType() {
    // Plain string with no fixed set of values in this class.
    return type;
  }

  /**
   * @param id The value for the 'id'
   */
  public Grantor setId(String id) {
    this.id = id;
    // Returns this so id and type can be set in one chain.
    return this;
  }

  /**
   * @param type The value for the 'type'
   */
  public Grantor setType(String type) {
    this.type = type;
    return this;
  }

  @Override
  public Grantor set(String fieldName, Object value) {
    return (Grantor) super.set(fieldName, value);
  }

  @Override
  public Grantor clone() {
    return (Grantor) super.clone();
  }

}
