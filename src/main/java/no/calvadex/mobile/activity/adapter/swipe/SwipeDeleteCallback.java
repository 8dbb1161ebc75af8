/*
 * Lets the user swipe purchase rows sideways to delete them, drawing a delete icon on a rounded
 * background behind the moving row. getSwipeDirs allows swiping only for rows whose purchase is in
 * the SUGGESTIONS or PURCHASE_INVALID group. Every other row, and any row without a purchase,
 * cannot be swiped. onChildDraw paints the background and icon on each drag frame and shapes the
 * corners to the row's placement in its group. onSwiped passes the purchase and its adapter
 * position to the caller's onSwipe function, and drag-to-reorder is turned off.
 */
package no.calvadex.mobile.activity.adapter.swipe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.adapter.SummaryViewHolder;
import no.calvadex.mobile.db.dao.TicketQueries;
import no.calvadex.mobile.model.PurchaseRow;
import no.calvadex.mobile.model.room.PurchaseWrapper;
import no.calvadex.mobile.util.ColorFilters;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.view.module.PurchaseSuggestionPanel;

public final class SwipeDeleteCallback extends ItemTouchHelper.SimpleCallback {
    private final Function2<PurchaseWrapper, Integer, Unit> onSwipe;
    private final Drawable deleteIcon;
    /**
     * One drawable shared by every row and frame, so its corner radii and bounds are set again
     * before each draw.
     */
    private final GradientDrawable panelBackground;
    private final int iconMargin;
    private final float cornerRadius;

    public SwipeDeleteCallback(Context context, @NonNull Function2<? super PurchaseWrapper, ? super Integer,
                                                                 Unit> onSwipe) {
        // No drag directions, and both horizontal directions as the default that getSwipeDirs
        // narrows per row.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.onSwipe = (Function2<PurchaseWrapper, Integer, Unit>) onSwipe;
        Drawable drawable = context.getDrawable(R.drawable.ic_delete);

        // A missing icon resource fails at construction rather than later while drawing; the icon
        // goes through ColorFilters.tintDrawableWithColor with the background_white color.
        if (drawable != null) {
            ColorFilters.tintDrawableWithColor(drawable, context.getColor(R.color.background_white));
        } else {
            throw new IllegalStateException();
        }
        deleteIcon = drawable;
        Drawable background = context.getDrawable(R.drawable.panel_background_delete_single_shape);
        // setCornerRadii needs a GradientDrawable, so any other drawable type for this resource
        // throws here.
        panelBackground = background instanceof GradientDrawable ? (GradientDrawable) background : null;
        if (panelBackground == null) {
            throw new IllegalStateException("");
        }

        iconMargin = Locales.dpToPx(context, 16);
        cornerRadius = context.getResources().getDimension(R.dimen.panel_corners_4dp);
    }

    @Override
    public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        View itemView = viewHolder.itemView;
        PurchaseRow row = itemView instanceof PurchaseRow ? (PurchaseRow) itemView : null;
        if (row == null) return;
        PurchaseWrapper purchase = row.getPurchase();
        if (purchase == null) return;
        // The position is passed as is, and it is RecyclerView.NO_POSITION (-1) if the row has
        // already left the adapter.
        onSwipe.invoke(purchase, viewHolder.getAdapterPosition());
    }

    @Override
    public final int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        View view = viewHolder.itemView;
        PurchaseRow row = view instanceof PurchaseRow ? (PurchaseRow) view : null;
        PurchaseWrapper purchaseWrapper = row == null ? null : row.getPurchase();
        TicketQueries.PurchaseGroup group = purchaseWrapper == null ? null : purchaseWrapper.getGroupSortKey();
        // A row with no PurchaseRow view, no purchase or no group cannot be swiped.
        if (group == null) {
            return 0;
        }
        switch (group) {
            case SUGGESTIONS:
            case PURCHASE_INVALID:
                return super.getSwipeDirs(recyclerView, viewHolder);
            default:
                return 0;
        }
    }

    @Override
    public final void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
                                  float dY, int actionState, boolean isCurrentlyActive) {
        // super moves the row by dX; the background and icon are then drawn on the RecyclerView's
        // canvas, beneath the item views.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        View itemView = viewHolder.itemView;
        // This local shadows the field and centres the icon by the same gap on both axes: a 72px
        // row with a 24px icon puts the icon 24px in from the edge.
        int iconMargin = (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
        // Centred within the padding: top 100, height 72, icon 24, padding 8 and 8 gives 100 + (72
        // - 24 - 16) / 2 = 116.
        int iconTop = itemView.getTop() + (itemView.getHeight() - this.deleteIcon.getIntrinsicHeight() - itemView
            .getPaddingTop() - itemView.getPaddingBottom()) / 2;
        int iconBottom = iconTop + this.deleteIcon.getIntrinsicHeight();
        // Precondition: every holder swiped here is a SummaryViewHolder, or this cast throws
        // ClassCastException.
        boolean isPanel = ((SummaryViewHolder) viewHolder).itemView instanceof PurchaseSuggestionPanel;

        // Nothing is drawn while the row is at rest.
        if ((dX == 0.0f)) return;
        int absXValue = (int) dX;
        // dX is truncated to whole pixels, and nothing is drawn once the row has moved a full
        // canvas width.
        if (Math.abs(absXValue) == c.getWidth()) return;

        if (dX > 0) {
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = iconLeft + deleteIcon.getIntrinsicWidth();
            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            float cornerRadius = this.cornerRadius;
            float[] radii;

            GradientDrawable background = panelBackground;
            if (isPanel) {
                PurchaseSuggestionPanel panel = (PurchaseSuggestionPanel) ((SummaryViewHolder) viewHolder).itemView;
                // setCornerRadii takes x/y pairs for the top-left, top-right, bottom-right and
                // bottom-left corners, so a right swipe rounds only the left-side corners that are
                // at the top or bottom of the group.
                switch (panel.getRowPlacement()) {
                    case CENTER:
                        radii = new float[] {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
                        break;
                    case BOTTOM:
                        radii = new float[] {0f, 0f, 0f, 0f, 0f, 0f, cornerRadius, cornerRadius};
                        break;
                    case TOP:
                        radii = new float[] {cornerRadius, cornerRadius, 0f, 0f, 0f, 0f, 0f, 0f};
                        break;
                    case SINGLE:
                        radii = new float[] {cornerRadius, cornerRadius, 0f, 0f, 0f, 0f, cornerRadius, cornerRadius};
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } else {
                radii = new float[] {
                    cornerRadius, cornerRadius, 0f, 0f, 0f, 0f, cornerRadius, cornerRadius
                };
            }
            background.setCornerRadii(radii);


            // The right edge follows the swipe: with this.iconMargin 32, cornerRadius 6 and dX
            // 100, the background spans x 32 to 138.
            panelBackground.setBounds(this.iconMargin, itemView.getTop() - itemView.getPaddingTop(),
                this.iconMargin + (int) cornerRadius + absXValue, itemView.getBottom() - itemView.getPaddingBottom());
        } else if (dX < 0) {
            int iconLeft = itemView.getRight() - iconMargin - deleteIcon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;

            deleteIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            float cornerRadius = this.cornerRadius;
            float[] radii;
            GradientDrawable background1 = panelBackground;

            if (isPanel) {
                PurchaseSuggestionPanel panel = (PurchaseSuggestionPanel) ((SummaryViewHolder) viewHolder).itemView;
                // These mirror the right-swipe cases, rounding the right-side corners instead.
                switch (panel.getRowPlacement()) {
                    case CENTER:
                        radii = new float[] {0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f};
                        break;
                    case BOTTOM:
                        radii = new float[] {0f, 0f, 0f, 0f, cornerRadius, cornerRadius, 0f, 0f};
                        break;
                    case TOP:
                        radii = new float[] {0f, 0f, cornerRadius, cornerRadius, 0f, 0f, 0f, 0f};
                        break;
                    case SINGLE:
                        radii = new float[] {0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f};
                        break;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            } else {
                radii = new float[] {
                    0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f
                };
            }
            background1.setCornerRadii(radii);
            // On a left swipe the background spans the whole width between the margins whatever dX
            // is, and the row drawn above it covers the part not yet uncovered.
            panelBackground.setBounds(this.iconMargin, itemView.getTop() - itemView.getPaddingTop(),
                itemView.getWidth() - this.iconMargin, itemView.getBottom() - itemView.getPaddingBottom());
        } else {
            panelBackground.setBounds(0, 0, 0, 0);
        }
        // The background is drawn first so the icon sits on top of it.
        panelBackground.draw(c);
        deleteIcon.draw(c);
    }

    @Override
    public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                RecyclerView.ViewHolder target) {
        // No move is ever accepted, which goes with the zero drag directions given to the
        // constructor.
        return false;
    }
}
