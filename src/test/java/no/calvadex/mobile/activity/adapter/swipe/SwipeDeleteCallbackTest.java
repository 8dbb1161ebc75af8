/*
 * Tests SwipeDeleteCallback with PurchaseRow views held in SummaryViewHolder. getSwipeDirs allows
 * left and right only for a Row whose purchase is in the SUGGESTIONS or PURCHASE_INVALID group.
 * Any other group, a null purchase or a plain view gives 0. onSwiped hands a row's purchase and
 * position to the callback's function, which records each call in swiped. A swipe on a plain view
 * or on a row without a purchase records nothing.
 */
package no.calvadex.mobile.activity.adapter.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.calvadex.mobile.activity.adapter.FakePurchase;
import no.calvadex.mobile.activity.adapter.SummaryViewHolder;
import no.calvadex.mobile.db.dao.TicketQueries.PurchaseGroup;
import no.calvadex.mobile.model.PurchaseRow;
import no.calvadex.mobile.model.room.PurchaseWrapper;

/** Swipe-to-delete: only suggestion and invalid rows can be swiped, and a swipe reports the row's purchase. */
@RunWith(RobolectricTestRunner.class)
public class SwipeDeleteCallbackTest {

    /**
     * A bare view that is a PurchaseRow. Its purchase may be null, to test rows that carry none.
     */
    static final class Row extends View implements PurchaseRow {
        final PurchaseWrapper purchase;

        Row(Context context, PurchaseWrapper purchase) {
            super(context);
            this.purchase = purchase;
        }

        @Override public void setChecked(CheckState state) { }
        @Override public PurchaseWrapper getPurchase() { return purchase; }
        @Override public View getViewInstance() { return this; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object[]> swiped = new ArrayList<>();
    /**
     * The function has a Kotlin function type, so the lambda has to return Unit.INSTANCE. JUnit
     * builds a new test instance for each test, so swiped starts empty every time.
     */
    private final SwipeDeleteCallback callback = new SwipeDeleteCallback(context, (purchase, position) -> {
        swiped.add(new Object[]{purchase, position});
        return Unit.INSTANCE;
    });
    /**
     * Only passed to getSwipeDirs; it never gets an adapter.
     */
    private final RecyclerView list = new RecyclerView(context);

    private RecyclerView.ViewHolder holder(View view) {
        // The tests use only the holder's view, so the second argument is left null.
        return new SummaryViewHolder(view, null);
    }

    @Test
    public void onlySuggestionAndInvalidRowsSwipe() {
        int both = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        assertEquals(both, callback.getSwipeDirs(list, holder(new Row(context, new FakePurchase(1, PurchaseGroup.SUGGESTIONS)))));
        assertEquals(both, callback.getSwipeDirs(list, holder(new Row(context, new FakePurchase(2, PurchaseGroup.PURCHASE_INVALID)))));
        // A valid ticket gives 0, as does an unused pickup code, so neither can be swiped.
        assertEquals(0, callback.getSwipeDirs(list, holder(new Row(context, new FakePurchase(3, PurchaseGroup.TICKET_GROUP_VALID)))));
        assertEquals(0, callback.getSwipeDirs(list, holder(new Row(context, new FakePurchase(4, PurchaseGroup.PICKUP_CODE_UNUSED)))));
        // A row without a purchase, or a view that is no purchase row, cannot be swiped.
        assertEquals(0, callback.getSwipeDirs(list, holder(new Row(context, null))));
        assertEquals(0, callback.getSwipeDirs(list, holder(new View(context))));
    }

    @Test
    public void swipeReportsThePurchaseAndNothingForOtherViews() {
        FakePurchase suggestion = new FakePurchase(5, PurchaseGroup.SUGGESTIONS);
        callback.onSwiped(holder(new Row(context, suggestion)), ItemTouchHelper.LEFT);
        callback.onSwiped(holder(new View(context)), ItemTouchHelper.LEFT);
        callback.onSwiped(holder(new Row(context, null)), ItemTouchHelper.RIGHT);

        // Of the three swipes, only the Row carrying a purchase reaches the function.
        assertEquals(1, swiped.size());
        assertSame(suggestion, swiped.get(0)[0]);
        // The holder was never bound to an adapter, so its position is NO_POSITION.
        assertEquals(RecyclerView.NO_POSITION, swiped.get(0)[1]);
    }
}
