/*
 * Bottom sheet that lists the actions passed in its arguments, then a fixed list of product-kind
 * links, and reports a choice back to a target fragment. newInstance flattens the action list into
 * a Bundle, and onViewCreated rebuilds it in the same order. Picking an action sends -1
 * (RESULT_OK) with the action and type to the target's onActivityResult. Cancelling sends 0
 * (RESULT_CANCELED), while a link row opens its URL instead. Without a target fragment, which
 * showFor sets, no result is delivered.
 */
package no.calvadex.mobile.pickaction;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.model.cache.data.products.ActionDef;
import no.calvadex.mobile.model.cache.data.products.ProductKind;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.view.module.ClickableRow;

public final class PickActionBottomSheet extends BottomSheetDialogFragment {

    /**
     * Caches views by id; it is cleared in onDestroyView so it never holds views of a destroyed
     * layout.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();

    private static final String TAG = PickActionBottomSheet.class.getName();

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        return inflater.inflate(R.layout.pick_action_bottom_sheet_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Without arguments the sheet gets no title and no rows.
        Bundle args = this.getArguments();
        if (args == null) {
            return;
        }

        PickActionBottomSheet sheet = this;
        // A missing count reads as 0, which builds no action rows.
        int actCount = args.getInt("al");
        ArrayList items = new ArrayList(actCount);

        for (int i = 0; i < actCount; ++i) {
            Bundle bundle = args.getBundle(Intrinsics.stringPlus("ActionDef", Integer.valueOf(i)));
            ActionDef actionDef = new ActionDef(bundle);
            items.add(actionDef);
        }

        List actions = (List)items;
        // The type comes back from its ordinal, so writer and reader need the same ActionType
        // order; an out-of-range ordinal throws ArrayIndexOutOfBoundsException.
        PickActionBottomSheet.ActionType actionType = ActionType.values()[args.getInt(PickActionBottomSheet.ActionType.getClassName())];

        // Title view is looked up once and kept in the view cache.
        int ViewId = R.id.title_txt;
        Map<Integer, View> cache = sheet.viewCache;
        View titleView = cache.get(ViewId);
        if (titleView == null) {
            View root = sheet.getView();
            if (root != null) {
                titleView = root.findViewById(ViewId);
                if (titleView != null) {
                    cache.put(ViewId, titleView);
                }
            }
        }
        ((TextView) titleView).setText(actionType.labelRes);

        int index = 0;
        Iterator iterator = actions.iterator();
        while (iterator.hasNext()) {
            final ActionDef action = (ActionDef)iterator.next();
            final int position = index++;
            // The int counter turns negative only after Integer.MAX_VALUE rows; the check then
            // throws instead of going on with a bad position.
            if (position < 0) {
                CollectionsKt.throwIndexOverflow();
            }

            ClickableRow actionRow = new ClickableRow(context);
            actionRow.setLabel((CharSequence)action.name);
            // Only the first row hides its top border, so a single line separates each pair of
            // rows.
            actionRow.setTopBorderVisible( position > 0 );
            actionRow.setBottomBorderVisible(false);
            String description = action.description;
            Intrinsics.checkExpressionValueIsNotNull(description, "action.desc");
            // An empty or whitespace-only description leaves the row without a sub-label.
            if (!(StringsKt.isBlank((CharSequence)description))) {
                actionRow.setSubLabel((CharSequence)action.description);
            }

            // The icon is rendered at 24 dp converted to pixels, and a null bitmap leaves the row
            // without an icon.
            int iconView = Locales.dpToPx(context, 24);
            Bitmap bm = action.renderIcon(iconView, context);
            if (bm != null) {
                actionRow.setLeftIcon((Drawable)(new BitmapDrawable(getResources(), bm)));
            }

            PickActionBottomSheet ctx = this;
            ActionType actType = actionType;
            // The listener captures this row's action and the sheet's type for the result.
            actionRow.setOnClickListener((c) -> {
                onActionClicked(ctx, action, actType, c);
            });
            ((LinearLayout) view.findViewById(R.id.product_types_grp)).addView((View) actionRow);
        }

        int linkIndex = 0;
        // Link rows go in the same container after the action rows.
        Iterator itr = ProductKind.Companion.filterByCode().iterator();
        while (itr.hasNext()) {
            final ProductKind action = (ProductKind)itr.next();
            final int col = linkIndex++;
            if (col < 0) {
                CollectionsKt.throwIndexOverflow();
            }

            ClickableRow row = new ClickableRow(context);
            row.setLabel((CharSequence)context.getString(action.nameRes));
            // The first link hides its top border only when there are no action rows; with two
            // actions, the first link has 2 + 0 > 0, so its border shows.
            row.setTopBorderVisible(actions.size() + col > 0);
            row.setBottomBorderVisible(false);
            row.setRightImage(ContextCompat.getDrawable(context, R.drawable.ic_open_web));
            if (action.descRes != null) {
                row.setSubLabel((CharSequence)context.getString(action.descRes));
            }

            Drawable icon = ContextCompat.getDrawable(context, action.iconRes);
            if (icon != null) {
                row.setLeftIcon(icon);
            }

            row.setOnClickListener((c) -> {
                onLinkClicked(this, action, c);
            });
            ((LinearLayout) view.findViewById(R.id.product_types_grp)).addView((View) row);
        }

    }

    /**
     * Dismisses the sheet, then sends -1 with the action bundle under "ActionDef" and the type
     * ordinal under the ActionType class name, using the target's request code (3051 when set by
     * showFor).
     */
    private static final void onActionClicked(PickActionBottomSheet sheet, ActionDef action, PickActionBottomSheet.ActionType type, View v) {
        Intrinsics.checkParameterIsNotNull(sheet, "this$0");
        Intrinsics.checkParameterIsNotNull(action, "$action");
        Intrinsics.checkParameterIsNotNull(type, "$type");
        // dismissAllowingStateLoss does not throw when the fragment's state is already saved,
        // unlike dismiss.
        sheet.dismissAllowingStateLoss();
        Fragment targetFragment = sheet.getTargetFragment();
        if (targetFragment == null) {
            return;
        }
        int targetRequestCode = sheet.getTargetRequestCode();
        Intent resultData = new Intent();
        resultData.putExtra("ActionDef", action.toBundle());
        resultData.putExtra(PickActionBottomSheet.ActionType.getClassName(), type.ordinal());
        targetFragment.onActivityResult(targetRequestCode, -1, resultData);
    }

    /**
     * Dismisses the sheet and opens the kind's URL with ACTION_VIEW; any failure, such as no app
     * able to handle the link, is logged and the click has no other effect.
     */
    private static final void onLinkClicked(PickActionBottomSheet sheet, ProductKind action, View v) {
        Intrinsics.checkParameterIsNotNull(sheet, "this$0");
        Intrinsics.checkParameterIsNotNull(action, "$action");

        try {
            sheet.dismissAllowingStateLoss();
            Intent e = new Intent("android.intent.action.VIEW", Uri.parse(action.url));
            sheet.startActivity(e);
        } catch (Exception t) {
            Logger.logException(TAG, "Could not open link from action", t);
        }

    }

    /**
     * Sets the target fragment with request code 3051, which the target checks in
     * onActivityResult. show throws IllegalStateException once the fragment manager has saved its
     * state; that case is logged and the sheet is not shown.
     */
    public final void showFor(Fragment targetFragment) {
        Intrinsics.checkParameterIsNotNull(targetFragment, "targetFragment");
        this.setTargetFragment(targetFragment, 3051);

        try {
            this.show(targetFragment.getParentFragmentManager(), this.getClass().getName());
        } catch (IllegalStateException e) {
            Logger.logThrowable(TAG, "Could not show bottomsheet", e);
        }

    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Intrinsics.checkParameterIsNotNull(dialog, "dialog");
        Fragment targetFragment = this.getTargetFragment();
        if (targetFragment == null) {
            return;
        }
        int targetRequestCode = this.getTargetRequestCode();
        Intent resultData = new Intent();
        Bundle args = this.getArguments();
        if (args != null) {
            Bundle callbackBundle = args.getBundle("returnPackage");
            if (callbackBundle != null) {
                resultData.putExtra("returnPackage", callbackBundle);
            }
        }

        targetFragment.onActivityResult(targetRequestCode, 0, resultData);
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this.viewCache.clear();
    }

    /**
     * Each type holds the string resource shown as the sheet's title.
     */
    public enum ActionType {
        TICKET(R.string.other_ticket_types),
        PICKUP_CODE(R.string.buy_pickup_code_other_ticket_types);

        private static final String TAG = ActionType.class.getName();

        final int labelRes;

        ActionType(int labelRes$enum$class) {
            this.labelRes = labelRes$enum$class;
        }

        /**
         * The class name doubles as the Bundle and Intent key for the type's ordinal.
         */
        public static final String getClassName() {
            return TAG;
        }

        /** The key of the type's ordinal in a result intent (the same as getClassName). */
        public static final String extraKey() {
            return TAG;
        }

        public static final class Companion {
            private Companion() {
            }

        }

        public static final Companion Companion = new Companion();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Stores the count under "al", the type ordinal under the ActionType class name, and each
         * action as a bundle; two actions give keys "ActionDef0" and "ActionDef1", which match the
         * read loop in onViewCreated.
         */
        public static PickActionBottomSheet newInstance(List<? extends ActionDef> actionList, PickActionBottomSheet.ActionType type) {
            Intrinsics.checkParameterIsNotNull(actionList, "actionList");
            Intrinsics.checkParameterIsNotNull(type, "type");
            PickActionBottomSheet fragment = new PickActionBottomSheet();
            Bundle arguments = new Bundle();
            arguments.putInt("al", actionList.size());
            arguments.putInt(PickActionBottomSheet.ActionType.getClassName(), type.ordinal());
            int index = 0;

            ActionDef action;
            // The bundle is stored in the update clause, after the body has read the action, and
            // index is incremented afterwards, so the keys start at 0.
            for(Iterator iterator = actionList.iterator(); iterator.hasNext(); arguments.putBundle(Intrinsics.stringPlus("ActionDef", Integer.valueOf(index++)), action.toBundle())) {
                action = (ActionDef)iterator.next();
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
            }

            fragment.setArguments(arguments);
            return fragment;
        }

    }

    public static final Companion Companion = new Companion();
}
