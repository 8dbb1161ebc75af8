/*
 * Holds optional ticket search criteria, turns them into SQL conditions with bind values, and
 * copies them to and from an Android Bundle. appendWhere adds one condition for each criterion
 * that is set. toBundle and the Bundle constructor use the same "pq" keys, so a filter can be
 * rebuilt from its own Bundle.
 */
package no.calvadex.mobile.db.query;

import android.os.Bundle;

import java.util.List;

import no.calvadex.mobile.model.BundleSerializable;
import no.calvadex.mobile.util.AesCipher;
import no.calvadex.mobile.util.JoinKt;

public final class TicketFilter implements BundleSerializable {

    public boolean accepted;
    public String refEnc;
    public Long expiration;
    public String text;
    public int[] types;
    public Integer maxRows;
    /**
     * Private, so it can only be set through setId or the Bundle constructor.
     */
    private Long id;

    public TicketFilter() {
    }

    /**
     * A key is read only if it is present, so missing keys leave the defaults: null for the boxed
     * and reference fields, and false for accepted.
     */
    public TicketFilter(Bundle filter) {
        if (filter.containsKey("pq1")) {
            id = filter.getLong("pq1");
        }
        if (filter.containsKey("pq2")) {
            accepted = filter.getBoolean("pq2");
        }
        if (filter.containsKey("pq3")) {
            refEnc = filter.getString("pq3");
        }
        if (filter.containsKey("pq4")) {
            expiration = filter.getLong("pq4");
        }
        if (filter.containsKey("pq5")) {
            text = filter.getString("pq5");
        }
        if (filter.containsKey("pq6")) {
            types = filter.getIntArray("pq6");
        }
        if (filter.containsKey("pq7")) {
            maxRows = filter.getInt("pq7");
        }
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public TicketFilter setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Each condition starts with " AND", so sql must already hold a WHERE clause with at least one
     * condition. Values are added to bindings in the same order as their "?" placeholders appear.
     */
    public void appendWhere(StringBuilder sql, List<String> bindings) {
        if (refEnc != null) {
            sql.append(" AND ref_enc=?");
            // The bound value is the trimmed output of AesCipher encrypt, not the plain refEnc.
            bindings.add(AesCipher.Companion.encrypt(refEnc).trim());
        }

        if (id != null) {
            sql.append(" AND _id=?");
            bindings.add(String.valueOf(id));
        }

        if (expiration != null) {
            sql.append(" AND expiration>?");
            // Integer division scales the stored value down by 1000, so an expiration of 90500
            // binds "90".
            bindings.add(String.valueOf(expiration / 1000));
        }

        if (text != null) {
            sql.append(" AND text=?");
            bindings.add(text);
        }

        // Type ids are written straight into the SQL text through joinInts rather than bound. An
        // empty array adds no type condition.
        if (types != null && types.length > 0) {
            sql.append(" AND type IN (");
            sql.append(JoinKt.joinInts(types));
            sql.append(")");
        }
    }

    @Override
    public Bundle toBundle() {
        Bundle filter = new Bundle();

        // accepted is a primitive, so it is written every time, unlike the fields guarded by null
        // checks.
        filter.putBoolean("pq2", accepted);

        if (id != null) {
            filter.putLong("pq1", id);
        }

        if (refEnc != null) {
            filter.putString("pq3", refEnc);
        }

        if (expiration != null) {
            filter.putLong("pq4", expiration);
        }

        if (text != null) {
            filter.putString("pq5", text);
        }

        // An empty array is still written, although appendWhere ignores it.
        if (types != null) {
            filter.putIntArray("pq6", types);
        }

        if (maxRows != null) {
            filter.putInt("pq7", maxRows);
        }

        return filter;
    }

}
