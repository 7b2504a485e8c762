package com.appspot.bytestormcoupons.entitlements.model;

import com.google.api.client.json.GenericJson;

import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model definition for PurchaseCollection.
 */
public final class PurchaseCollection extends GenericJson {

  /**
   * The 'items'
   */
  @Key private List<Purchase> items;

  /**
   * @return The value for the 'items'
   */
  public List<Purchase> getItems() {
    // Null when the JSON had no items, so check before looping over them.
    return items;
  }

  /**
   * @param items The value for the 'items'
   */
  public PurchaseCollection setItems( List<Purchase> items) {
    // Stores the caller's list without copying it; later changes to that list show here.
    this.items = items;
    return this;
  }

  @Override
  public PurchaseCollection set(String fieldName, Object value) {
    // Narrows the inherited return type for chaining.
    return (PurchaseCollection) super.set(fieldName, value);
  }

  @Override
  public PurchaseCollection clone() {
    return (PurchaseCollection) super.clone();
  }

  static {
    // references the Purchase class; the result is unused
    com.google.api.client.util.Data.nullOf(Purchase.class);
  }

}
