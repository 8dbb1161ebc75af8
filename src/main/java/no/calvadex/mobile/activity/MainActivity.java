/*
 * Home screen with the tickets toolbar, a new-ticket button and a bottom app bar. onCreate wires
 * up the button and the bar, then, on first creation only, handles the start intent. A VIEW link
 * may open the pickup code screen, and the BOTTOM_SHEET_VISIBILITY extra set through
 * MainCompanion.createIntent opens the new ticket sheet. onNewIntent replaces the current intent
 * and runs the same link check, so links also reach an instance that already exists. All views are
 * looked up through findCachedView, which keeps every view it finds in viewCache.
 */
package no.calvadex.mobile.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.util.LinkedHashMap;
import java.util.Map;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.fragment.EnterPickupCodeFragment;
import no.calvadex.mobile.activity.fragment.SettingsFragment;
import no.calvadex.mobile.controller.base.ControllerActivity;
import no.calvadex.mobile.bottomsheet.MainNavigationBottomSheet;
import no.calvadex.mobile.pickaction.TicketBottomSheet;
import no.calvadex.mobile.util.Logger;
import no.calvadex.mobile.util.ToolbarHelper;
import no.calvadex.mobile.analytics.TicketAnalytics;

public final class MainActivity extends ControllerActivity {
  public static final MainActivity.MainCompanion companion = new MainActivity.MainCompanion((byte)0);
  /** The name the callers use for companion (MainActivity.Companion.createIntent). */
  public static final MainActivity.MainCompanion Companion = companion;
  private static final String TAG = MainActivity.class.getName();
  public Map<Integer, View> viewCache = new LinkedHashMap();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.main_activity);
    ToolbarHelper.setupToolbar(this, R.string.tickets, false);
    // Captured by the listener lambdas, which call the static helpers with the activity as their
    // argument.
    MainActivity activity = this;
    ((ExtendedFloatingActionButton)this.findCachedView(R.id.new_ticket_fab))
        .setOnClickListener(view -> onNewTicketClicked(activity, view));
    BottomAppBar bottomBar = (BottomAppBar)this.findCachedView(R.id.bottom_bar);
    // The menu is cleared before bottomBar.replaceMenu is given R.menu.main_bottom_bar_menu, so no earlier
    // items remain.
    bottomBar.getMenu().clear();
    bottomBar.replaceMenu(R.menu.main_bottom_bar_menu);

    // findCachedView returns the cached bar here, so this block and the two after it all edit the
    // city bike item inflated above. A missing bar or item simply skips that step.
    BottomAppBar visibilityBar = (BottomAppBar)this.findCachedView(R.id.bottom_bar);
    MenuItem visibilityItem;
    Menu visibilityMenu;
    if (visibilityBar != null && (visibilityMenu = visibilityBar.getMenu()) != null) {
      visibilityItem = visibilityMenu.findItem(R.id.menu_citybike);
    } else {
      visibilityItem = null;
    }
    if (visibilityItem != null) {
      visibilityItem.setVisible(true);
    }

    BottomAppBar iconBar = (BottomAppBar)this.findCachedView(R.id.bottom_bar);
    MenuItem iconItem;
    Menu iconMenu;
    if (iconBar != null && (iconMenu = iconBar.getMenu()) != null) {
      iconItem = iconMenu.findItem(R.id.menu_citybike);
    } else {
      iconItem = null;
    }
    if (iconItem != null) {
      iconItem.setIcon(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_scooter));
    }

    BottomAppBar titleBar = (BottomAppBar)this.findCachedView(R.id.bottom_bar);
    MenuItem titleItem = null;
    if (titleBar != null) {
      Menu titleMenu = titleBar.getMenu();
      if (titleMenu != null) {
        titleItem = titleMenu.findItem(R.id.menu_citybike);
      }
    }
    if (titleItem != null) {
      titleItem.setTitle(this.getContext().getString(R.string.city_scooter));
    }

    ((BottomAppBar)this.findCachedView(R.id.bottom_bar)).setOnMenuItemClickListener(item -> onBottomBarItemSelected(activity, item));
    ((BottomAppBar)this.findCachedView(R.id.bottom_bar)).setNavigationOnClickListener(view -> onNavigationClicked(activity, view));
    Intent intent = this.getIntent();
    // Runs only on first creation. After recreation the intent has already been handled, and
    // checking it again would open the pickup screen a second time.
    if (savedInstanceState == null) {
      this.handleIntent(intent);
    }
    Intent startIntent = this.getIntent();
    // The sheet opens only when the extra is true; a missing extra defaults to false.
    if (savedInstanceState == null && startIntent != null && startIntent.getBooleanExtra("BOTTOM_SHEET_VISIBILITY", false)) {
      this.showNewTicketSheet();
    }
  }

  private static final void onNewTicketClicked(MainActivity activity, View view) {
    activity.showNewTicketSheet();
  }

  /**
   * Returning true marks the item as handled. Any id other than the two listed returns false,
   * reporting it unhandled.
   */
  private static final boolean onBottomBarItemSelected(MainActivity activity, MenuItem item) {
    switch(item.getItemId()) {
      case R.id.menu_citybike:
        Context context = activity.getContext();
        activity.startActivity(new Intent(context, CityBikeActivity.class));
        return true;
      case R.id.menu_settings:
        activity.startActivity(SettingsFragment.createActivityIntent(activity.getContext()));
        return true;
      default:
        return false;
    }
  }

  private static final void onNavigationClicked(MainActivity activity, View view) {
    // Each tap creates a new MainNavigationBottomSheet and shows it under a fixed tag.
    new MainNavigationBottomSheet().show(activity.getSupportFragmentManager(), "main_navigation_bottom_sheet_menu");
  }

  /**
   * Returns early when there is no context, so then no analytics event is logged and no sheet is
   * shown. Otherwise the quick-buy click is logged with the custom ticket source before the sheet
   * opens.
   */
  private final void showNewTicketSheet() {
    Context context = this.getContext();
    if (context == null) {
      return;
    }

    TicketAnalytics.TicketEvents.logQuickBuyClicked(context, TicketAnalytics.TicketEvents.TicketSource.CUSTOM_TICKET);
    new TicketBottomSheet().show(this.getSupportFragmentManager(), "new_ticket_bottom_sheet");
  }

  @Override
  public final void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent must come first so that getIntent returns the new intent. Without it, handleIntent
    // would see the intent that first started the activity.
    this.setIntent(intent);
    Logger.logInfo(TAG, "Got new intent");
    Intent newIntent = this.getIntent();
    this.handleIntent(newIntent);
  }

  // A view link whose last path segment has eight characters opens the pickup code screen
  private final void handleIntent(Intent intent) {
    // Example: a VIEW link ending in /AB12CD34 has the last segment AB12CD34 and opens the pickup
    // code screen with that code. A segment of seven or nine characters, or a link without a path,
    // does nothing.
    if ("android.intent.action.VIEW".equals(intent.getAction()) && intent.getData() != null) {
      Uri data = intent.getData();
      if (data == null) {
        return;
      }

      String lastPathSegment = data.getLastPathSegment();
      if (lastPathSegment == null) {
        return;
      }

      if (!TextUtils.isEmpty(lastPathSegment) && lastPathSegment.length() == 8) {
        Context context = this.getContext();
        this.startActivity(EnterPickupCodeFragment.Companion.createPickupCodeIntent(context, lastPathSegment));
      }
    }

  }

  /** The ticket list's name for setBottomBarVisible. */
  public final void setBottomBarVisibility(boolean isVisible) {
    setBottomBarVisible(isVisible);
  }

  /**
   * 0 and 8 are View.VISIBLE and View.GONE, so when hidden the bar and the button take no layout
   * space. Both views always change together.
   */
  public final void setBottomBarVisible(boolean isVisible) {
    ((BottomAppBar)this.findCachedView(R.id.bottom_bar)).setVisibility(isVisible ? 0 : 8);
    ((ExtendedFloatingActionButton)this.findCachedView(R.id.new_ticket_fab)).setVisibility(isVisible ? 0 : 8);
  }

  /**
   * A lookup that finds no view is not cached, so the same id is searched again with findViewById
   * on the next call and null is returned each time.
   */
  private View findCachedView(int id) {
    Map<Integer, View> cache = this.viewCache;
    View view = cache.get(id);
    if (view == null) {
      view = this.findViewById(id);
      if (view == null) {
        return null;
      } else {
        cache.put(id, view);
        return view;
      }
    } else {
      return view;
    }
  }

  /** For Kotlin callers (MainActivity.createIntent). */
  public static Intent createIntent(Context context, boolean showBottomSheet) {
    // Returns the same intent as MainCompanion.createIntent, offered directly on the activity
    // class.
    return MainCompanion.createIntent(context, showBottomSheet);
  }

  public static final class MainCompanion {
    /**
     * onCreate reads this extra only on first creation, and a value of true opens the new ticket
     * sheet.
     */
    public static Intent createIntent(Context context, boolean showBottomSheet) {
      Intent intent = new Intent(context, MainActivity.class);
      intent.putExtra("BOTTOM_SHEET_VISIBILITY", showBottomSheet);
      return intent;
    }

    private MainCompanion() {
    }

    public MainCompanion(byte defaultConstructorMarker) {
      this();
    }
  }
}
