/*
 * One page of parsed items with its status error and next-page cursor.
 */
package api2;

import cloud.ApiError;
import model.Item;

import java.util.ArrayList;

public final class PagedResponse<E extends Item> {

  public ApiError error = null;
  public final ArrayList<E> items = new ArrayList<>();
  public String cursor = null;


}
