/*
 * Shows one ticket in a ViewTicketFragment hosted by SingleFragmentActivity and sets up the
 * toolbar. New intents and key presses are forwarded to that fragment.
 */
package no.calvadex.mobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import no.calvadex.mobile.activity.fragment.ViewTicketFragment;
import no.calvadex.mobile.environment.Environment;
import no.calvadex.mobile.util.ToolbarHelper;

public final class ViewTicketActivity extends SingleFragmentActivity<ViewTicketFragment> {
    public Map<Integer, View> findViewCache = new LinkedHashMap<>();

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // FLAG_SECURE: keep the ticket out of screenshots in production
        if (Environment.current() == Environment.PROD) {
            getWindow().addFlags(8192);
        }
        ToolbarHelper.setupToolbarTitle(this, null, true);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls see the newest intent rather
        // than the one that started the activity.
        setIntent(intent);
        ViewTicketFragment fragment = getFragment();
        fragment.onNewIntent(intent);
    }

    @Override
    public final boolean onKeyDown(int i, KeyEvent keyEvent) {
        ViewTicketFragment fragment = getFragment();
        // The fragment handles the key first; the activity's default key handling runs only if the
        // fragment returns false.
        boolean handled = fragment.onKeyDown(i, keyEvent);
        return handled || super.onKeyDown(i, keyEvent);
    }
}
