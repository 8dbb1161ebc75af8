/*
 * Payment method id 66 that relies on an installed app. isAvailable looks for a main package, and
 * outside the PROD environment it also accepts a second package. requiresUpgrade compares the main
 * package's version against a fixed minimum. getInfo in AppInstalledPayment turns both checks into
 * a download or upgrade message, and getInstallIntent builds a VIEW intent for the app's listing.
 */
package no.calvadex.mobile.model.payment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.akt.aktbillett.R;
import no.calvadex.mobile.environment.Environment;

import org.json.JSONException;
import org.json.JSONObject;

public final class VippsPayment extends AppInstalledPayment {
    @Override
    public final int getMethodId() {
        return 66;
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_vipps;
    }

    @Override
    public final boolean isRecurringAllowed() {
        return true;
    }

    @Override
    public final boolean requiresUpgrade(Context context) {
        return isVippsOutdated(context);
    }

    @Override
    public final boolean isAvailable(Context context) {
        if (!isAppInstalled(context, "no.dnb.vipps")) {
            // In PROD only the first package counts. Elsewhere, the second package alone also
            // makes the method available.
            if (Environment.current() == Environment.PROD || !isAppInstalled(context, "no.dnb.vipps.mt")) {
                return false;
            }
        }

        return true;
    }

    /**
     * Check if the installed Vipps version is lower than the minimum supported version.
     *
     * @return True if outdated
     */
    private static boolean isVippsOutdated(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Only the main package is checked. If it is missing, the catch returns false, so an
            // install of the second package alone never reports an upgrade.
            String version = packageManager.getPackageInfo("no.dnb.vipps", 1).versionName;
            List<String> availableList = new ArrayList<>(Arrays.asList(version.split("\\.")));
            String minVersion = "1.8";
            List<String> needList = new ArrayList<>(Arrays.asList(minVersion.split("\\.")));
            // Pads the shorter list with zeros until both lengths match. For example, installed
            // 2.0.1 turns the needed version into 1, 8, 0.
            while(availableList.size() !=  needList.size()){
                if(availableList.size() < needList.size()){
                    availableList.add("0");
                } else
                    needList.add("0");
            }
            int i = 0;
            while(i < availableList.size() && i < needList.size() && (availableList.get(i).equals(needList.get(i)))){
                i++;
            }
            // After the equal prefix, the first differing part decides numerically. For example,
            // 1.10 against 1.8 compares 10 with 8 and is not outdated. If every part matched, the
            // padding has made the sizes equal, so cmp is 0 and the method returns false.
            int cmp = i < availableList.size() && i < needList.size()? (Integer.valueOf(Integer.valueOf(availableList.get(i)).compareTo(Integer.valueOf(needList.get(i))))) : (Integer.valueOf(availableList.size()-needList.size()));
            return cmp < 0;
        } catch (PackageManager.NameNotFoundException e) {

            return false;
        }
    }

    @Override
    public final Intent getInstallIntent() {
        Intent i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=no.dnb.vipps"));
        i.addFlags(1073741824);
        return i;


    }

    public VippsPayment(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
    }
}
