/*
 * Screen that reads the NFC tag from the host activity's intent and shows the travel card's
 * tickets and balance. onViewCreated starts a background read through workerTask with a
 * TagInspectionAction. TravelcardReadCallback then passes the Inspection to drawContent, which
 * adds one row per ticket, shows the balance, and makes the content group visible. The first
 * ticket in each run of equal display status uses a layout that also carries a status headline.
 * Errors come back through onActivityResult: the error code closes the activity, and RESULT_OK for
 * the read code starts the read again.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import no.akt.aktbillett.R;
import no.calvadex.inspection.model.Inspection;
import no.calvadex.inspection.model.InspectionTicket;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.model.ticket2.SourceTicket;
import no.calvadex.mobile.model.ticket2.TicketDisplayStatus;
import no.calvadex.mobile.model.ticket2.TicketModel;
import no.calvadex.mobile.thread.task.WorkerTaskKt;
import no.calvadex.mobile.data.callback.AbstractCallback;
import no.calvadex.mobile.favorites.TagInspectionAction;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.PriceFormatter;
import no.calvadex.mobile.i.datetime.FragmentUtilsKt;
import no.calvadex.mobile.view.module.TicketSummaryPanel;

public final class ViewTravelcardFragment extends FragmentControllerBase {
    public static final Companion Companion = new Companion((byte)0);
    private static final String TAG = ViewTravelcardFragment.class.getName();

    /**
     * Package-private so TravelcardReadCallback can use them.
     */
    static final int REQUEST_CODE_READ_ERROR = 3060;
    static final int REQUEST_CODE_READ_TRAVELCARD = 4058;

    /**
     * Package-private so TravelcardReadCallback can reach it when a read fails.
     */
    ExceptionDialogHelper dialogController;
    private OfflinePageController offlinePageController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both controllers exist before super.onCreate runs, and readTravelCard later passes them
        // to the callback.
        this.offlinePageController = this.addController(new OfflinePageController(this, R.id.layout_root));
        this.dialogController = this.addController(new ExceptionDialogHelper(this, this.getErrorMessageReader()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_travelcard_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.readTravelCard();
    }

    private final void readTravelCard() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Tag tag;
        FragmentActivity activity = this.getActivity();
        // The tag comes from the standard NFC tag extra on the launching intent. With no activity,
        // intent or tag there is nothing to read, and the screen stays as inflated.
        tag = activity != null && activity.getIntent() != null ? (Tag) activity.getIntent().getParcelableExtra("android.nfc.extra.TAG") : null;
        if (tag == null) {
            return;
        }

        Logger.logInfo(TAG, tag.toString());
        AbstractCallback callback = new TravelcardReadCallback(context, this, this.dialogController, this.offlinePageController);
        // The read runs as a worker task, and its result or error arrives in
        // TravelcardReadCallback.
        WorkerTaskKt.workerTask(callback, new TagInspectionAction(tag));
    }

    final void drawContent(Inspection inspectedMedia) {

        // A result that arrives with no view asks the host activity to finish.
        if (getView() == null){
            FragmentActivity activity = this.getActivity();
            if (activity != null) {
                activity.finish();
            }
        }

        // Drawing continues only when isReady returns true for this fragment.
        if (!FragmentUtilsKt.isReady(this))
            return;

        FragmentActivity hostActivity = this.getActivity();

        LayoutInflater inflater;
        if (hostActivity == null) inflater = null;
        else inflater = hostActivity.getLayoutInflater();

        if (inflater == null) { return; }
        List<SourceTicket> tickets = this.getTravelCardTickets(inspectedMedia);
        // One timestamp is used for every ticket, so status and binding agree within a single
        // draw.
        long now = System.currentTimeMillis();

        // Null before the loop, so the first ticket gets a headline. For example, statuses A, A, B
        // give a headline row, a plain row, then a headline row.
        TicketDisplayStatus previousStatus = null;

        for (SourceTicket ticket : tickets) {
            TicketDisplayStatus status = ticket.displayStatus(now);
            // A headline is shown whenever the status changes from the previous ticket
            boolean showHeadline = status != previousStatus;
            ViewGroup contentGroup = (ViewGroup) getView().findViewById(no.calvadex.mobile.R.id.content_grp);

            View view;
            // The headline layout holds its own summary panel with id ticket_summary_pnl. A plain
            // row is a bare panel given that same id, so the lookup below finds the panel either
            // way, because findViewById also matches the view itself.
            if (showHeadline) {
                view = inflater.inflate(R.layout.list_ticket_receipts_item_headline, contentGroup, false);
            } else {
                TicketSummaryPanel newPanel = new TicketSummaryPanel(inflater.getContext());
                newPanel.setId(R.id.ticket_summary_pnl);
                view = newPanel;
            }
            TicketSummaryPanel panel = (TicketSummaryPanel) view.findViewById(R.id.ticket_summary_pnl);
            TicketSummaryPanel.bindTicket(panel, (TicketModel) ticket, now);
            panel.setEnabled(false);

            // The status title is always looked up, but it is set only when the row contains a
            // TextView with id headline_txt.
            CharSequence text = getString(status.titleRes);
            View headlineView = view.findViewById(R.id.headline_txt);
            TextView headline = headlineView instanceof TextView ?
                    (TextView) headlineView : null;

            if (headline != null)
            headline.setText(text);

            ((LinearLayout)getView().findViewById(no.calvadex.mobile.R.id.content_grp)).addView(view);
            // Kept for the next ticket's headline decision.
            previousStatus = status;
        }
        // The balance is formatted from the card's cent amount and needs a context; without one,
        // the balance text is left unchanged.
        Context context = this.getContext();
        if (context != null) {
            ((TextView)getView().findViewById(no.calvadex.mobile.R.id.balance_txt)).setText((CharSequence)(PriceFormatter.formatPriceWithCents(inspectedMedia.cent, context)));
        }

        ((LinearLayout)this.getView().findViewById(no.calvadex.mobile.R.id.content_grp)).setVisibility(View.VISIBLE);

    }

    /**
     * Wraps each InspectionTicket in a SourceTicket and keeps their order. An empty card gives an empty
     * list, and then only the balance is shown. The 10 only sets the initial list size.
     */
    private final List<SourceTicket> getTravelCardTickets(Inspection inspectedMedia) {
        // The wrapped tickets keep the card's order. An empty card gives an empty list, so only
        // the balance is shown.
        List<InspectionTicket> sourceTickets = inspectedMedia.tickets;
        List<SourceTicket> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sourceTickets, 10));
        for (InspectionTicket sourceTicket : sourceTickets) {
            result.add(new SourceTicket(sourceTicket));
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode );

        switch (requestCode) {
            // Any result for the read error code closes the host activity, if it is still
            // attached.
            case REQUEST_CODE_READ_ERROR:
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.finish();
                break;
            case REQUEST_CODE_READ_TRAVELCARD:
                // A new read starts only on RESULT_OK. Any other result leaves the screen as it
                // is.
                if (resultCode == Activity.RESULT_OK) {
                    readTravelCard();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Has no state or methods; the byte constructor just delegates to the private one.
     */
    public static final class Companion {
        private Companion() {
            super();
        }

        public Companion(byte marker) {
            this();
        }
    }
}
