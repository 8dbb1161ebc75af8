/*
 * Holds a movable drawing offset and the fixed origin it starts from, which ZoneMapUiBuilder also
 * uses as the offset's upper bound.
 */
package no.calvadex.mobile.model.zonemap;

public final class MapOffset {
    public float offsetX;
    public float offsetY;
    final float originX;
    final float originY;

    public MapOffset(final float originX, final float originY) {
        this.originX = originX;
        this.originY = originY;
        // the offset starts at the origin
        this.offsetX = originX;
        this.offsetY = originY;
    }
}
