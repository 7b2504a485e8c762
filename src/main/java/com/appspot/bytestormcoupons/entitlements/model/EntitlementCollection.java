package com.appspot.bytestormcoupons.entitlements.model;

import com.google.api.client.json.GenericJson;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for EntitlementCollection.
 */
public final class EntitlementCollection extends GenericJson {

  /**
   * The 'items'
   */
  @Key private List<Entitlement> items;

  /**
   * @return The value for the 'items'
   */
  public List<Entitlement> getItems() {
    // Null when the response carried no items, so callers must check before iterating.
    return items;
  }

  /**
   * @param items The value for the 'items'
   */
  public EntitlementCollection setItems( List<Entitlement> items) {
    // Keeps the caller's list as is; later changes to it show here.
    this.items = items;
    return this;
  }

  @Override
  public EntitlementCollection set(String fieldName, Object value) {
    // Narrows the return type for chaining on this class.
    return (EntitlementCollection) super.set(fieldName, value);
  }

  @Override
  public EntitlementCollection clone() {
    return (EntitlementCollection) super.clone();
  }

  static {
    // references the Entitlement class; the result is unused
    com.google.api.client.util.Data.nullOf(Entitlement.class);
  }

}
