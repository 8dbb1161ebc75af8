/*
 * Numbered, named group of form items that saves and restores them through a Bundle. Each item is
 * stored under its index as a string, with a "size" count. Restoring instantiates each item by the
 * class name stored in its sub-bundle. The section can also return its first TicketReceiptField or
 * first EmailItem, and tells every item to attach.
 */
package no.calvadex.mobile.model.receipt;

import android.content.Context;
import android.os.Bundle;

import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.model.BundleSerializable;

public final class FormSection implements BundleSerializable {
  public final int id;
  public final String name;
  /**
   * Null until assigned; the lookup and attach methods loop over it directly.
   */
  public FormItem[] items;

  public FormSection(int id, String name) {
    this.id = id;
    this.name = name;
  }

  public FormSection(Bundle bundle) {
    id = bundle.getInt("id");
    name = bundle.getString("name");
    // No "size" key leaves items null, matching a section saved before items were assigned.
    if (!bundle.containsKey("size")) {
      return;
    }
    items = new FormItem[bundle.getInt("size")];
    for (int i = 0; i < items.length; i++) {
      try {
        Bundle subBundle = bundle.getBundle(String.valueOf(i));
        items[i] = (FormItem) Class.forName(subBundle.getString("className"))
            .getConstructor(Bundle.class)
            .newInstance(subBundle);
      } catch (Exception e) {
        // An item that cannot be rebuilt leaves its slot null.
        new AppException(e);
      }
    }
  }


  @Override
  public final Bundle toBundle() {
    Bundle bundle = new Bundle();
    bundle.putInt("id", id);
    bundle.putString("name", name);
    if (items != null) {
      bundle.putInt("size", items.length);
      for (int i = 0; i < items.length; i++) {
        bundle.putBundle(String.valueOf(i), items[i].toBundle());
      }
    }
    return bundle;
  }

  /**
   * Returns the first TicketReceiptField in array order, or null if there is none.
   */
  public final TicketReceiptField findSpecialItem() {
    for (FormItem item : items) {
      if (item instanceof TicketReceiptField) {
        return (TicketReceiptField) item;
      }
    }
    return null;
  }

  public final EmailItem getEmailItem() {
    for (FormItem item : items) {
      if (item instanceof EmailItem) {
        return (EmailItem) item;
      }
    }
    return null;
  }

  /**
   * CachedTextItem saves its text to preferences here; the other items keep FormItem's empty
   * default.
   */
  public final void attachAll(Context context) {
    for (FormItem item : items) {
      item.attach(context);
    }
  }
}
