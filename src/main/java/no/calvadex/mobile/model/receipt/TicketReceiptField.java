/*
 * Form field for choosing a set of tickets, held in a SparseArray where a null entry marks a
 * ticket that was not received. createView builds the title, one row per ticket, and a date field
 * that is shown only while a null entry exists. Tapping the ticket panel asks pickerListener to
 * start picking, and setTickets later replaces the set and refreshes the rows. readValue turns the
 * set into a semicolon-joined summary, and saveState and the Bundle constructor round-trip the
 * counts, the date field and the tickets.
 */
package no.calvadex.mobile.model.receipt;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.util.DateFormats;

public final class TicketReceiptField extends FormItem {
    private final int minCount;

    private final int maxCount;

    private final int fieldIndex;

    public SparseArray<TicketWrapper> tickets;

    /**
     * Date entry for missing tickets; its value stands in for each null entry in the summary.
     */
    public final DateTimeItem dateField;

    /**
     * Last summary built by readValue; setTickets resets it to null.
     */
    private String cachedSummary;

    public ReceiptPickerListener pickerListener;

    public TicketReceiptField(String key, String title, int minCount, int maxCount, int fieldIndex, Context context) {
        super(key, title);
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.fieldIndex = fieldIndex;
        dateField = new DateTimeItem("", context.getString(R.string.time_of_non_receipt), fieldIndex);
    }

    public final void setTickets(SparseArray<TicketWrapper> tickets, Activity activity, ChangeListener changeListener) {
        // Clears the cached summary first so that readValue rebuilds it from the new tickets.
        this.cachedSummary = null;
        this.tickets = tickets;

        // Rows are rebuilt only after createView has made the view and an activity is given.
        // Otherwise createView fills the rows later from the stored tickets.
        if (view != null && activity != null) {
            populateTickets(LayoutInflater.from(activity), activity.getApplicationContext(), view);
        }

        if (dateField.getView() != null) {
            dateField.getView().setVisibility(hasMissingTickets() ? View.VISIBLE : View.GONE);
        }

        // The listener is notified only when the rows were refreshed above. A change made before
        // the view exists, or without an activity, stays silent.
        if (view != null && activity != null && changeListener != null) {
            changeListener.onChange();
        }

    }

    public TicketReceiptField(Bundle bundle) {
        super(bundle);
        minCount = bundle.getInt("minCount");
        maxCount = bundle.getInt("maxCount");
        fieldIndex = bundle.getInt("fieldIndex");
        dateField = new DateTimeItem(bundle.getBundle("DateField"));
        // The size key exists only when saveState had tickets, so without it tickets stays null. A
        // missing listValue key restores a null entry, which keeps a not-received ticket.
        if (bundle.containsKey("size")) {
            int size = bundle.getInt("size");
            tickets = new SparseArray(size);

            for(int i = 0; i < size; ++i) {
                int listKey = bundle.getInt("listKey" + i);
                TicketWrapper listValue = bundle.containsKey("listValue" + i) ? new TicketWrapper(bundle.getBundle("listValue" + i)) : null;
                tickets.append(listKey, listValue);
            }

        }
    }

    @Override
    protected final Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putInt("minCount", minCount);
        bundle.putInt("maxCount", maxCount);
        bundle.putInt("fieldIndex", fieldIndex);
        bundle.putBundle("DateField", dateField.toBundle());
        SparseArray tickets = this.tickets;
        if (tickets != null) {
            int size = tickets.size();
            bundle.putInt("size", size);

            // Entries are stored by position as listKey and listValue pairs. For a null value only
            // the key is written, and the Bundle constructor reads that back as null.
            for(int i = 0; i < size; ++i) {
                int key = this.tickets.keyAt(i);
                TicketWrapper value = (TicketWrapper)this.tickets.get(key);
                bundle.putInt("listKey" + i, key);
                if (value != null) {
                    bundle.putBundle("listValue" + i, value.toBundle());
                }
            }
        }

        return bundle;
    }

    @Override
    protected final View createView(LayoutInflater inflater, ChangeListener changeListener, Context context) {
        ViewGroup main = (ViewGroup)inflater.inflate(R.layout.contact_form_tickets, null);
        TextView titleView = (TextView)main.findViewById(R.id.titleTxt);
        if (title != null && title.length() != 0) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }

        populateTickets(inflater, context, main);
        main.findViewById(R.id.ticketsPnl).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                pickerListener.startPickReceiptsForResult();
            }
        });

        // The date view is appended after the ticket rows and starts visible only if some ticket
        // is missing.
        View view = dateField.getOrCreateView(inflater, changeListener, context);
        view.setVisibility(hasMissingTickets() ? View.VISIBLE : View.GONE);
        main.addView(view);
        return (View)main;
    }

    private void populateTickets(LayoutInflater inflater, Context context, View main) {
        SparseArray tickets = this.tickets;
        if (tickets != null) {
            ViewGroup ticketgroup = (ViewGroup)main.findViewById(R.id.ticketsGrp);
            // Old rows are removed before new ones are added, so repeated calls from setTickets do
            // not duplicate rows.
            ticketgroup.removeAllViews();

            for(int i = 0; i < tickets.size(); ++i) {
                View ticketView = inflater.inflate(R.layout.contact_form_ticket_item, ticketgroup, false);
                bindTicketRow(context, (TicketWrapper)tickets.valueAt(i), ticketView);
                ticketgroup.addView(ticketView);
            }
        }
    }

    private static void bindTicketRow(Context context, TicketWrapper ticket, View main) {
        TextView titleText = (TextView)main.findViewById(R.id.titleTxt);
        TextView dateText = (TextView)main.findViewById(R.id.dateTxt);
        // A null entry shows the not-received text and hides the date row.
        if (ticket == null) {
            titleText.setText(R.string.ticket_not_received);
            dateText.setVisibility(View.GONE);
        } else {
            titleText.setText(ticket.getDescription());
            String date = DateFormats.formatDateAndTime(ticket.getCancelledMs(), context);
            dateText.setText(date);
        }

    }

    @Override
    protected final CharSequence readValue(View view) {
        SparseArray ticketsVal = tickets;
        // With no tickets, or a count outside minCount to maxCount, the field has no value. For
        // example, with minCount 1 and maxCount 3, two tickets pass and four give null.
        if (ticketsVal != null && ticketsVal.size() >= minCount && ticketsVal.size() <= maxCount) {
            // The cache is cleared only by setTickets. It is not used while a ticket is not
            // received, so the current time is read each call.
            if (cachedSummary != null && !hasMissingTickets()) {
                return (CharSequence)cachedSummary;
            }
            int size = tickets.size();

            StringBuilder summary = new StringBuilder();
            for (int i = 0; i < size; ++i) {
                TicketWrapper ticket = (TicketWrapper)tickets.valueAt(i);
                if (ticket == null) {
                    // A missing ticket needs both the date view and a date in it; without either,
                    // the whole value is null.
                    if (dateField.getView() == null) {
                        return null;
                    }
                    CharSequence dateVal = dateField.readValue(dateField.getView());
                    if (dateVal == null) {
                        return null;
                    }
                    // A missing ticket becomes T- plus the date text, and any other ticket becomes
                    // its id, all joined by semicolons. For example, ticket 5 followed by a
                    // missing one gives 5;T- and then the date.
                    summary.append("T-");
                    summary.append(dateVal);
                } else {
                    summary.append(((TicketWrapper)tickets.valueAt(i)).ticket.id);
                }

                if (i < size - 1) {
                    summary.append(";");
                }
            }

            cachedSummary = String.valueOf(summary);
            return (CharSequence)cachedSummary;
        } else {
            return null;
        }
    }

    /**
     * Returns true as soon as one value is null. A null or empty set returns false.
     */
    private boolean hasMissingTickets() {
        SparseArray tickets = this.tickets;
        if (tickets == null) {
            return false;
        } else {
            int i = 0;

            for(int size = tickets.size(); i < size; ++i) {
                if (tickets.valueAt(i) == null) {
                    return true;
                }
            }

            return false;
        }
    }
}
