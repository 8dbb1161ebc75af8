/*
 * Compares PurchaseWrapper rows for DiffUtil. Two entries are the same item only when their
 * runtime classes match and both the info primary key and the group sort key are equal. Contents
 * count as unchanged only when the wrappers are equal.
 */
package no.calvadex.mobile.activity.adapter;

import androidx.recyclerview.widget.DiffUtil;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import no.calvadex.mobile.model.room.PurchaseWrapper;

public final class PurchaseDiffCallback extends DiffUtil.ItemCallback {

  @Override
  public final boolean areItemsTheSame(Object obj, Object obj2) {
    PurchaseWrapper purchaseWrapper = (PurchaseWrapper) obj;
    PurchaseWrapper purchaseWrapper2 = (PurchaseWrapper) obj2;
    // The class check keeps wrappers of different kinds that happen to share keys from being
    // treated as one moved item.
    return Intrinsics.areEqual(Reflection.getOrCreateKotlinClass(purchaseWrapper.getClass()), Reflection.getOrCreateKotlinClass(purchaseWrapper2.getClass()))
        && purchaseWrapper.getInfo().getPrimaryKey() == purchaseWrapper2.getInfo().getPrimaryKey()
        && purchaseWrapper.getGroupSortKey().key == purchaseWrapper2.getGroupSortKey().key;
  }

  @Override
  public final boolean areContentsTheSame(Object obj, Object obj2) {
    PurchaseWrapper purchaseWrapper = (PurchaseWrapper) obj;
    PurchaseWrapper purchaseWrapper2 = (PurchaseWrapper) obj2;
    return Intrinsics.areEqual(purchaseWrapper, purchaseWrapper2);
  }

}
