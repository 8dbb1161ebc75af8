/*
 * Base for payment methods that go through a separate installed app: they are external, with no
 * agreement and no payment service provider backing. Subclasses supply the availability check, the
 * upgrade check and an install intent. getInfo turns those checks into a message, and a download
 * notice takes priority over an upgrade notice.
 */
package no.calvadex.mobile.model.payment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import no.akt.aktbillett.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppInstalledPayment extends PaymentMethod {
    @Override
    public final boolean isExternal() {
        return true;
    }

    @Override
    public final boolean supportsAgreement() {
        return false;
    }

    @Override
    public final boolean isPspBacked() {
        return false;
    }

    @Override
    public final boolean isAgreementRequired() {
        return false;
    }

    public abstract Intent getInstallIntent();

    @Override
    public final CharSequence getInfo(Context context) {
        // The upgrade check runs only when the app is available. An available, current app yields
        // an empty string, so it shows no info text.
        if (!this.isAvailable(context)) {
            String downloadInfo = context.getString(R.string.download_required_info);
            return (CharSequence)downloadInfo;
        } else if (this.requiresUpgrade(context)) {
            String upgradeInfo = context.getString(R.string.upgrade_required_info);
            return (CharSequence)upgradeInfo;
        } else {
            return (CharSequence)"";
        }
    }

    /**
     * Returns whether the given package is installed and enabled.
     * @param context the context used to get the package manager
     * @param appPackage the package to look up
     * @return true if the package is installed and enabled
     */
    protected static boolean isAppInstalled(Context context, String appPackage) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // A missing package makes getPackageInfo throw NameNotFoundException, which the catch
            // turns into false. An installed but disabled package also gives false, through
            // appInfo.enabled.
            String packageName = packageManager.getPackageInfo(appPackage, 1).packageName;
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            return appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }
    }

    protected AppInstalledPayment(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
