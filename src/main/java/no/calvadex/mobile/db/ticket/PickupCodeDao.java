/*
 * Declares the operations on pickup codes and their profiles: inserting a code, its profiles, or
 * both together, deleting codes and profiles by code primary key, and updating the cancelled and
 * picked-up state of every code in an order.
 */
package no.calvadex.mobile.db.ticket;

import java.util.Collection;

import no.calvadex.mobile.model.room.PickupCode;
import no.calvadex.mobile.model.room.PickupCodeProfile;
import no.calvadex.mobile.model.room.PickupCodeWrapper;

public interface PickupCodeDao
{
    long insert(PickupCode pickupCode);

    void insertProfiles(Collection<PickupCodeProfile> profiles);

    void insertWithProfiles(PickupCodeWrapper pcw);

    void deleteProfilesByCodeIds(int[] pickupCodePrimaryKeys);

    void deleteByIds(int[] pickupCodePrimaryKeys);

    void deleteWithProfiles(int[] pickupCodePrimaryKeys);

    void setCancelled(long orderId, long cancelled);

    void setPickedUp(long orderId, long pickedUp);

    void resetOrderStatus(long orderId);
}
