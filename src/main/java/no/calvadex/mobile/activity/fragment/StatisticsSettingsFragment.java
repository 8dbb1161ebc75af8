/*
 * Shows the statistics consent screen: an info text with the app name, a privacy policy link, and
 * a switch row bound to the stored statistics flag. Tapping the row flips the flag and updates the
 * Crashlytics user id and the analytics consent log to match. IntentFactory builds the intent for
 * StatisticsSettingsActivity, and the SettingsFragment feedback row uses it.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.StatisticsSettingsActivity;
import no.calvadex.mobile.analytics.Analytics;
import no.calvadex.mobile.base.InstanceNamePrefs;
import no.calvadex.mobile.cloudbackup.StatisticsPreferences;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.util.ViewUtils;
import no.calvadex.mobile.view.module.ClickableRow;

public final class StatisticsSettingsFragment extends FragmentControllerBase {

    /**
     * The single IntentFactory instance; its method is static, so it is also reachable through the
     * class.
     */
    public static final IntentFactory Companion = new IntentFactory();

    /** Kotlin callers reach IntentFactory's method through the class. */
    public static Intent createActivityIntent(Context context) {
        return IntentFactory.createActivityIntent(context);
    }

    /**
     * The private constructor makes Companion the only instance.
     */
    public static final class IntentFactory {
        private IntentFactory() {
        }

        public static Intent createActivityIntent(Context context) {
            return new Intent(context, StatisticsSettingsActivity.class);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.statistics_settings_fragment, container, false);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        final var context = getContext();
        // Without a context the method returns early and the views keep their layout defaults.
        if (context == null) {
            return;
        }

        TextView textView = getView().findViewById(R.id.info_txt);
        textView.setText(getString(R.string.collect_statistics_info, getString(R.string.app_name)));

        TextView link = view.findViewById(R.id.privacy_policy_link_txt);
        ViewUtils.setPrivacyPolicyLink(link, context);

        ClickableRow row = getView().findViewById(R.id.statistics_pnl);
        row.setLabel(getString(R.string.allow_statistics, getString(R.string.app_owner)));
        // The switch starts from the stored flag read through
        // StatisticsPreferences.createListener.
        row.setSwitch(StatisticsPreferences.createListener(context));
        // Each click rereads the stored flag rather than the switch state and inverts it. Enabling
        // stores true first and then sets the Crashlytics user id to the instance name and logs
        // consent. Disabling clears the user id with an empty string, logs the refusal, and stores
        // false last.
        row.setOnClickListener(view1 -> {
            final var newValue = !StatisticsPreferences.createListener(context);
            row.setSwitch(newValue);
            if(newValue) {
                StatisticsPreferences.setStatisticsAccepted(context, true);
                FirebaseCrashlytics.getInstance().setUserId(InstanceNamePrefs.Companion.getInstanceName(context));
                Analytics.Companion.logAnalyticsAllowed(context, true);
            }
            else {
                FirebaseCrashlytics.getInstance().setUserId("");
                Analytics.Companion.logAnalyticsAllowed(context, false);
                StatisticsPreferences.setStatisticsAccepted(context, false);
            }
        });
    }

}
