package com.appspot.bytestormcoupons.entitlements.model;

import com.google.api.client.json.GenericJson;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for EntitlementRequestCollection.
 */
public final class EntitlementRequestCollection extends GenericJson {

  /**
   * The 'items'
   */
  @Key private List<EntitlementRequest> items;

  /**
   * @return The value for the 'items'
   */
  public  List<EntitlementRequest> getItems() {
    // Null when items are absent; an empty JSON array gives an empty list.
    return items;
  }

  /**
   * @param items The value for the 'items'
   */
  public EntitlementRequestCollection setItems( List<EntitlementRequest> items) {
    // Stores the caller's list itself, so changes made after this call show here.
    this.items = items;
    return this;
  }

  @Override
  public EntitlementRequestCollection set(String fieldName, Object value) {
    // The cast narrows the inherited return type for chaining.
    return (EntitlementRequestCollection) super.set(fieldName, value);
  }

  @Override
  public EntitlementRequestCollection clone() {
    return (EntitlementRequestCollection) super.clone();
  }

}
