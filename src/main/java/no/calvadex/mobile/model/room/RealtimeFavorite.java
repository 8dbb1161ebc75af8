package no.calvadex.mobile.model.room;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import no.calvadex.mobile.model.realtime.RealtimeDeparture;
import org.threeten.bp.LocalDateTime;

/**
 * A favourite departure line at a stop (row of realtime_favorites). It is identified by stop id,
 * line id and destination together; coordinates are kept as text, as in the table.
 */
public final class RealtimeFavorite implements Parcelable {

    private static final String CLASS_NAME = RealtimeFavorite.class.getName();

    public final String stopId;
    public final String stopName;
    public final String lineId;
    public final String lineName;
    public final String destination;
    public final String color;
    public final String textColor;
    public final String latitude;
    public final String longitude;

    public RealtimeFavorite(String stopId, String stopName, String lineId, String lineName,
                            String destination, String color, String textColor,
                            String latitude, String longitude) {
        this.stopId = stopId;
        this.stopName = stopName;
        this.lineId = lineId;
        this.lineName = lineName;
        this.destination = destination;
        this.color = color;
        this.textColor = textColor;
        this.latitude = latitude;
        this.longitude = longitude;
        // A row of realtime_favorites is a favourite.
        this.isFavorite = true;
    }

    /**
     * A line picked from a stop's lines; isFavorite tells whether it is stored as a favourite.
     */
    public RealtimeFavorite(String stopId, String stopName, String lineId, String lineName,
                            String destination, String color, String textColor,
                            String latitude, String longitude, boolean isFavorite) {
        this(stopId, stopName, lineId, lineName, destination, color, textColor, latitude, longitude);
        this.isFavorite = isFavorite;
    }

    /** Whether the line is stored as a favourite (the lines of a stop show both kinds). Not stored. */
    public boolean isFavorite;

    /** Departures attached after a refresh; not stored. */
    public final List<RealtimeDeparture> departures = new ArrayList<>();

    /** The earliest best-known time among the attached departures, or null when there are none. */
    public LocalDateTime getNextDepartureTime() {
        LocalDateTime next = null;
        for (RealtimeDeparture departure : departures) {
            LocalDateTime time = departure.getBestDepartureTime();
            if (time != null && (next == null || time.isBefore(next))) {
                next = time;
            }
        }
        return next;
    }

    public static String getClassName() {
        return CLASS_NAME;
    }

    /** Distance in metres from the given location to this favourite's stop. */
    public float distanceTo(Location location) {
        final Location stop = new Location("");
        stop.setLatitude(Double.parseDouble(latitude));
        stop.setLongitude(Double.parseDouble(longitude));
        return location.distanceTo(stop);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RealtimeFavorite)) return false;
        RealtimeFavorite f = (RealtimeFavorite) o;
        return stopId.equals(f.stopId) && lineId.equals(f.lineId) && destination.equals(f.destination);
    }

    @Override
    public int hashCode() {
        return (stopId.hashCode() * 31 + lineId.hashCode()) * 31 + destination.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(stopId);
        out.writeString(stopName);
        out.writeString(lineId);
        out.writeString(lineName);
        out.writeString(destination);
        out.writeString(color);
        out.writeString(textColor);
        out.writeString(latitude);
        out.writeString(longitude);
        out.writeInt(isFavorite ? 1 : 0);
    }

    public static final Creator<RealtimeFavorite> CREATOR = new Creator<RealtimeFavorite>() {
        @Override
        public RealtimeFavorite createFromParcel(Parcel in) {
            return new RealtimeFavorite(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public RealtimeFavorite[] newArray(int size) {
            return new RealtimeFavorite[size];
        }
    };
}
