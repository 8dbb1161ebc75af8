/*
 * Exercises the purchase list adapters and PurchaseDiffCallback with FakePurchase rows. pagedList
 * wraps a fixed row list in a PagedList that loads synchronously, so rows can be read right after
 * submitList, with no RecyclerView or looper. GroupAdapter is the smallest concrete
 * PurchaseAdapter, used to read view types. The tests check that a row's view type follows its
 * group, and that PurchaseListAdapter maps positions straight onto purchases, returning null
 * outside them. They also check which pairs of rows the diff treats as the same item or the same
 * content.
 */
package no.calvadex.mobile.activity.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup;
import no.calvadex.mobile.model.PickPurchasesHandler;
import no.calvadex.mobile.model.room.PickupCodeWrapper;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.model.room.TicketWrapper;
import no.calvadex.mobile.view.module.PickupCodeSummaryPanel;
import no.calvadex.mobile.view.module.PurchaseSuggestionPanel;
import no.calvadex.mobile.view.module.TicketSummaryPanel;
import no.calvadex.mobile.viewmodel.CheckedPurchasesViewModel;

/** Purchase list grouping (view type per group) and the diff rules of the purchase rows. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseListRulesTest {

    /**
     * The adapters need a listener, but no test clicks a row, so all four callbacks are empty.
     */
    static SummaryActionListener listener() {
        return new SummaryActionListener() {
            @Override public void onPurchaseClick(PurchaseWrapper p, PurchaseSuggestionPanel v) { }
            @Override public void onPickupCodeClick(PickupCodeWrapper p, PickupCodeSummaryPanel v) { }
            @Override public void onTicketClick(TicketWrapper t, TicketSummaryPanel v) { }
            @Override public void onTicketInspectionClick(TicketWrapper t, TicketSummaryPanel v) { }
        };
    }

    /**
     * Only PurchaseAdapter's list and view-type logic is used. No RecyclerView is attached, so
     * holders are never created and onCreateViewHolder can just throw.
     */
    static final class GroupAdapter extends PurchaseAdapter<RecyclerView.ViewHolder> {
        GroupAdapter() {
            super(listener());
        }

        @NonNull @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) { }
    }

    private static PagedList<PurchaseWrapper> pagedList(List<PurchaseWrapper> rows) {
        // Serves the fixed list: the first load hands over every row at position 0 with the full
        // count, and later ranges are cut from the list.
        PositionalDataSource<PurchaseWrapper> source = new PositionalDataSource<PurchaseWrapper>() {
            @Override
            public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<PurchaseWrapper> callback) {
                callback.onResult(rows, 0, rows.size());
            }

            @Override
            public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<PurchaseWrapper> callback) {
                // The end is capped at the list size, so a range that runs past the last row gives
                // a short or empty page instead of an index error; for example, 3 rows with start
                // 0 and loadSize 10 give subList(0, 3).
                callback.onResult(rows.subList(params.startPosition,
                        Math.min(rows.size(), params.startPosition + params.loadSize)));
            }
        };
        // Both executors run work inline on the calling thread, so loading finishes inside
        // build(). With placeholders off, the item count equals the number of rows loaded.
        return new PagedList.Builder<>(source, new PagedList.Config.Builder().setPageSize(10).setEnablePlaceholders(false).build())
                .setNotifyExecutor(Runnable::run)
                .setFetchExecutor(Runnable::run)
                .build();
    }

    @Test
    public void viewTypeIsTheGroupOfEachRow() {
        GroupAdapter adapter = new GroupAdapter();
        adapter.submitList(pagedList(Arrays.asList(
                new FakePurchase(1, PurchaseGroup.TICKET_GROUP_VALID),
                new FakePurchase(2, PurchaseGroup.SUGGESTIONS),
                new FakePurchase(3, PurchaseGroup.PURCHASE_INVALID))));

        assertEquals(3, adapter.getItemCount());
        // getItemViewType returns the key of the row's group, so these three rows report three
        // different types.
        assertEquals(PurchaseGroup.TICKET_GROUP_VALID.key, adapter.getItemViewType(0));
        assertEquals(PurchaseGroup.SUGGESTIONS.key, adapter.getItemViewType(1));
        assertEquals(PurchaseGroup.PURCHASE_INVALID.key, adapter.getItemViewType(2));
        // getPurchase(2) gives the third row, whose key (3) is read through its info.
        assertEquals(3, adapter.getPurchase(2).getInfo().getPrimaryKey());
    }

    @Test
    public void purchaseListAdapterSkipsTheHeaderAndAnswersNullOutsideTheList() {
        PurchaseListAdapter adapter = new PurchaseListAdapter(
                org.robolectric.RuntimeEnvironment.getApplication(),
                new PickPurchasesHandler(new CheckedPurchasesViewModel()), listener());
        adapter.submitList(pagedList(Arrays.asList(
                new FakePurchase(1, PurchaseGroup.SUGGESTIONS),
                new FakePurchase(2, PurchaseGroup.SUGGESTIONS))));

        // No upgrade notice: positions are purchase indexes, and suggestions get their own row type.
        assertEquals(2, adapter.getItemCount());
        // PurchaseListAdapter returns its own ViewType ordinal, not the group key; a SUGGESTIONS
        // row gets SUGGESTION.
        assertEquals(PurchaseListAdapter.ViewType.SUGGESTION.ordinal(), adapter.getItemViewType(1));
        assertEquals(2, adapter.getPurchaseOrNull(1).getInfo().getPrimaryKey());
        // Index 2 is one past the last row and -1 is before the first; both give null rather than
        // an exception.
        assertNull(adapter.getPurchaseOrNull(2));
        assertNull(adapter.getPurchaseOrNull(-1));
    }

    @Test
    public void rowsAreTheSameOnlyWithTheSameKeyAndGroup() {
        PurchaseDiffCallback diff = new PurchaseDiffCallback();
        FakePurchase valid = new FakePurchase(7, PurchaseGroup.TICKET_GROUP_VALID);

        // Two separate objects with the same key and the same group are the same item.
        assertTrue(diff.areItemsTheSame(valid, new FakePurchase(7, PurchaseGroup.TICKET_GROUP_VALID)));
        // A ticket moving to another group is a new row, not an update.
        assertFalse(diff.areItemsTheSame(valid, new FakePurchase(7, PurchaseGroup.PURCHASE_INVALID)));
        // A different key in the same group is also a different item.
        assertFalse(diff.areItemsTheSame(valid, new FakePurchase(8, PurchaseGroup.TICKET_GROUP_VALID)));
        // A different wrapper class with the same key is a different row.
        assertFalse(diff.areItemsTheSame(valid, new FakePurchase(7, PurchaseGroup.TICKET_GROUP_VALID) { }));

        // FakePurchase does not override equals, so contents match only for the same instance. A
        // new object with the same key and group counts as changed.
        assertTrue(diff.areContentsTheSame(valid, valid));
        assertFalse(diff.areContentsTheSame(valid, new FakePurchase(7, PurchaseGroup.TICKET_GROUP_VALID)));
    }
}
