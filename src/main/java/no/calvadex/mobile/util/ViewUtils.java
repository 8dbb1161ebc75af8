/*
 * View helpers for fragments and activities. They find container views for snackbars and
 * coordinators, measure views, and set card margins. Text helpers hide empty labels and make HTML
 * links clickable. The scroll helpers build ViewInScrollLocation, which turns a child's window
 * position into content coordinates using a ScrollPositionProvider and the activity's toolbar.
 * They then compare that range with the visible range of the scroll view or list view, either to
 * test visibility or to scroll smoothly toward the child.
 */
package no.calvadex.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import no.akt.aktbillett.R;
import no.calvadex.mobile.view.ClickableLinkSpan;

public final class ViewUtils {

    /**
     * The view that snackbars of this fragment are placed in, as SnackbarUtils chooses it: the
     * fragment's snackbar coordinator layout, else the activity's, else null.
     */
    public static View getSnackbarContainer(Fragment fragment) {
        View view = fragment.getView();
        View container = view != null ? view.findViewById(R.id.snackbar_placer_coordinator_layout) : null;
        if (container == null && fragment.getActivity() != null) {
            container = fragment.getActivity().findViewById(R.id.snackbar_placer_coordinator_layout);
        }
        return container;
    }
    /**
     * Tag used for the scroll and coordinator log messages below.
     */
    private static final String TAG = "ViewUtils";

    /**
     * Measure a view in a fragment or activity. It must be measured before use and this requires a reference to Display.
     */
    public static int measureViewWidth(View view, Activity activity) {
        if (activity == null || view == null) {
            return 0;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final int deviceWidth = displayMetrics.widthPixels;
        final int deviceHeight = displayMetrics.heightPixels;

        // The raw pixel counts are passed as measure specs; with no mode bits set they read as
        // UNSPECIFIED, so the view reports its natural width.
        view.measure(deviceWidth, deviceHeight);
        return view.getMeasuredWidth();
    }

    public static void applyCardMargins(CardView cardView, int topMargin) {
        Context context = cardView.getContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        float widthDpi = displayMetrics.widthPixels;
        float widthDp = widthDpi / displayMetrics.density;

        // Screens 320 dp wide or narrower get no side margins: 720 px at density 2.25 is exactly
        // 320 dp and counts as small.
        boolean isSmallScreen = (widthDp <= 320);

        int top = Locales.dpToPx(context, topMargin);

        int bottom = Locales.dpToPx(context, 8);
        int margin = Locales.dpToPx(context, 8);

        int left = isSmallScreen ? 0 : margin;
        int right = isSmallScreen ? 0 : margin;

        // The card's parent must give it MarginLayoutParams; topMargin is in dp and is converted
        // like the fixed 8 dp values.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        cardView.setLayoutParams(params);
    }

    /**
     * Holds position and size for a view and a location on the screen (a "scroll hole"), for comparison.
     */
    public static final class ViewInScrollLocation {
        /**
         * childTop and childBottom are in scroll-content coordinates, so they can be compared
         * directly with the scroll hole.
         */
        int childTop;
        public int childBottom;
        public int scrollHoleTop;
        public int scrollHoleBottom;

        public ViewInScrollLocation(@NonNull Activity activity, @NonNull ScrollPositionProvider scrollPositionProvider, @NonNull View child) {
            final int[] location = new int[2];
            child.getLocationInWindow(location);
            int childY = location[1];

            Toolbar toolbar = ToolbarHelper.findToolbar(activity);
            // Adding the scroll position turns the on-screen Y into a content offset; the toolbar
            // height is then removed when the activity has a toolbar.
            childTop = childY + scrollPositionProvider.getScrollPosition();
            childTop = toolbar == null ? childTop : childTop - toolbar.getHeight();

            childBottom = childTop + child.getHeight();

            scrollHoleTop = scrollPositionProvider.getScrollPosition();
            // The hole spans from the scroll position down by the height of whichever view the
            // provider holds: the scroll view, else the list view.
            scrollHoleBottom = scrollHoleTop + (scrollPositionProvider.scrollView != null ?
                    scrollPositionProvider.scrollView.getHeight() :
                    scrollPositionProvider.listView.getHeight());
        }

        @Override
        public final String toString() {
            return "ViewInScrollLocation{" +
                    "childTop=" + childTop +
                    ", childBottom=" + childBottom +
                    ", scrollHoleTop=" + scrollHoleTop +
                    ", scrollHoleBottom=" + scrollHoleBottom +
                    '}';
        }
    }

    /**
     * Checks whether the given view lies fully within the scroll hole.
     */
    public static boolean isOutsideScrollHole(@NonNull Activity activity, @NonNull ScrollPositionProvider scrollPositionProvider,
                                              @NonNull View child) {
        ViewInScrollLocation location = new ViewInScrollLocation(activity, scrollPositionProvider, child);
        // Both comparisons are strict: with a hole from 0 to 800, a child from 100 to 300 gives
        // true, while one from 0 to 200 gives false.
        return (location.scrollHoleTop < location.childTop) && (location.scrollHoleBottom > location.childBottom);
    }

    public static void setTextOrHide(View view, String text) {
        // Hidden for null or empty text; a view that is not a TextView only has its visibility
        // changed.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        if (view instanceof TextView) {
            TextView viewById = (TextView) view;
            if (null == text) {
                viewById.setText("");
            } else {
                // Only text containing an anchor tag, matched case-insensitively, is parsed as
                // HTML; other text, including other markup, is shown as is.
                if (text.toLowerCase(Locales.NO_LOCALE).contains("<a href")) {
                    viewById.setMovementMethod(LinkMovementMethod.getInstance());
                    viewById.setLinkTextColor(view.getContext().getColor(R.color.link_default));
                    // The flag-taking fromHtml exists from API 24; older versions use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        viewById.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        viewById.setText(Html.fromHtml(text));
                    }
                } else {
                    viewById.setText(text);
                }
            }
        }
    }

    public static void scrollToView(@NonNull Activity activity, @NonNull ScrollView scrollView, @NonNull View child) {
        ViewInScrollLocation location = new ViewInScrollLocation(activity, new ScrollPositionProvider(scrollView), child);
        if (location.scrollHoleTop < location.childTop) {
            Logger.logInfo(TAG, "Scrolling down to view");
            // Both branches scroll so the child's top sits an eighth of the scroll view's height
            // below the top edge: with an 800 px view, to childTop minus 100.
            scrollView.smoothScrollTo(0, location.childTop - scrollView.getHeight() / 8);
        } else if (location.scrollHoleBottom > location.childBottom) {
            Logger.logInfo(TAG, "Scrolling up to view");
            scrollView.smoothScrollTo(0, location.childTop - scrollView.getHeight() / 8);
        }
    }

    public static View findCoordinatorLayout(Fragment fragment) {
        // Try with activity first
        if (fragment.getActivity() == null) {
            // Without an activity the fragment's own views are not searched either, so null is
            // returned even if the fragment contains a coordinator layout.
            return null;
        }
        View view = fragment.getActivity().findViewById(R.id.coordinatorLayout);
        if (view != null) {
            return view;
        }
        if (fragment.getView() != null) {
            // Try with the fragment itself
            if (fragment.getView() instanceof CoordinatorLayout) {
                return fragment.getView();
            }
            // Use fragment as fallback
            View findViewById = fragment.getView().findViewById(R.id.coordinatorLayout);
            if (findViewById != null) {
                return findViewById;
            }
        }
        Logger.logDebug(TAG, "Coordinator layout not found");
        return null;
    }

    public static void setPrivacyPolicyLink(TextView tv, Context context) {
        // The whole privacy policy string becomes one clickable span; the movement method below
        // makes the click reach openPrivacyPolicy.
        tv.setText(ClickableLinkSpan.linkify(context.getString(R.string.privacy_policy_link), view ->
                openPrivacyPolicy(context, view)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void openPrivacyPolicy(Context context, View view) {
        final String link;
        final Locale locale = Locale.getDefault();
        // The device's default locale picks the page: Scandinavian locales get the Norwegian page,
        // all others the English one, opened by any app that handles ACTION_VIEW.
        if (Locales.isScandinavianLocale(locale)) {
            link = "http://www.transit.example/info/kundeservice/regler-og-rettigheter/billett-og-personvern/";
        } else {
            link = "http://www.transit.example/english/info-in-english/customer-service/rules-and-regulations/the-ticket-app-and-privacy/";
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
