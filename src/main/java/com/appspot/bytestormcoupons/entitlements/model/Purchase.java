package com.appspot.bytestormcoupons.entitlements.model;

import com.google.api.client.json.GenericJson;

import com.google.api.client.util.Key;

/**
 * Model definition for Purchase.
 */
public final class Purchase extends GenericJson {

  /**
   * The 'orderId'
   */
  @Key private String orderId;

  /**
   * The 'purchaseToken'
   */
  @Key private String purchaseToken;

  /**
   * The 'sku'
   */
  @Key private String sku;

  /**
   * @return The value for the 'orderId'
   */
  public String getOrderId() {
    // Null when the JSON had no orderId.
    return orderId;
  }

  /**
   * @return The value for the 'purchaseToken'
   */
  public String getPurchaseToken() {
    // Returned exactly as received; this class neither checks nor changes it.
    return purchaseToken;
  }

  /**
   * @return The value for the 'sku'
   */
  public String getSku() {
    // Null when the purchase carried no sku.
    return sku;
  }

  /**
   * @param orderId The value for the 'orderId'
   */
  public Purchase setOrderId(String orderId) {
    this.orderId = orderId;
    // Setters accept null and return this for chaining.
    return this;
  }

  /**
   * @param purchaseToken The value for the 'purchaseToken'
   */
  public Purchase setPurchaseToken(String purchaseToken) {
    this.purchaseToken = purchaseToken;
    return this;
  }

  /**
   * @param sku The value for the 'sku'
   */
  public Purchase setSku(String sku) {
    this.sku = sku;
    return this;
  }

  @Override
  public Purchase set(String fieldName, Object value) {
    // The cast narrows the inherited return type so calls chain on Purchase.
    return (Purchase) super.set(fieldName, value);
  }

  @Override
  public Purchase clone() {
    return (Purchase) super.clone();
  }

}
