package no.calvadex.mobile.model;

/**
 * Listener for moving an item from a source to a target position
 */
public interface OnMoveListener {

    /**
     * Both values are positions: the item at source moves to target.
     */
    void onMove(int source, int target);
}
