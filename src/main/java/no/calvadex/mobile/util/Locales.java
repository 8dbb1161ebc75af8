package no.calvadex.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.akt.aktbillett.R;
import no.calvadex.mobile.error.AppException;

/**
 * Static helpers for locale, screen, device, version and system-settings queries. Most failures
 * are logged and turned into fallback values rather than thrown.
 */
public final class Locales {
	
	public static final Locale NO_LOCALE = new Locale("no", "NO");
	public static final Locale UK_LOCALE = Locale.UK;
	/** The Norwegian locale, under the name the receipt text uses for NO_LOCALE. */
	public static final Locale NORWEGIAN_LOCALE = NO_LOCALE;
	/**
	 * Fixed locale for lowercasing device and model names, so the default locale's case rules
	 * don't change the result.
	 */
	public static final Locale LOWERCASE_LOCALE = Locale.US;
	/** Fixed locale for changing the case of codes and search text. */
	public static final Locale LOCALE = LOWERCASE_LOCALE;
	/**
	 * getSafeLocale accepts only these language codes. "nb", "no" and "nn" are all listed so every
	 * Norwegian code is matched.
	 */
	private static final String[] SUPPORTED_LANGUAGES = {"nb", "no", "nn", "en", "sv", "da"};
	/**
	 * Same codes as SUPPORTED_LANGUAGES without "en".
	 */
	private static final String[] SCANDINAVIAN_LANGUAGES = {"nb", "no", "nn", "sv", "da"};

	/** The locale's language code, for example "nb" or "en". */
	public static String getLanguageCode(Locale locale) {
		return locale.getLanguage();
	}

	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Landscape orientation or a physical QWERTY keyboard means not large, whatever the diagonal.
	 * If the size can't be computed, getScreenInches returns 0, so any positive threshold gives
	 * false.
	 */
	public static boolean isLargeScreen(Activity activity, double inches) {
		if (hasPhysicalKeyboard(activity)) {
			return false;
		}
		
		int orientation = activity.getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			return false;
		
		return getScreenInches(activity) >= inches;
	}

	private static boolean hasPhysicalKeyboard(Activity activity) {
		try {
			int keyboard =activity.getResources().getConfiguration().keyboard;
			return keyboard == Configuration.KEYBOARD_QWERTY;
		} catch (Exception e) {
			Logger.logException("SystemUtils", "Could not detect physical keyboard", e);
			return false;
		} 
	}

	/**
	 * Diagonal in inches, from each axis's pixel count divided by its dpi. Example: 480x800 px at
	 * 240 dpi on both axes gives sqrt(2^2 + 3.33^2), about 3.89.
	 */
	private static double getScreenInches(Activity activity) {
		try {
			String model = Build.MODEL;
			
			if (model != null) {
				// Fixed screen sizes for specific models.
				if (model.contains("HTC Desire HD A9191"))
					return 4.3;
				
				if (model.equals("U8860"))
					return 4.0;
			}
			
	        DisplayMetrics dm = new DisplayMetrics();
	        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
	        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
	        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
	        return Math.sqrt(x + y);
		} catch (Exception e) {
			Logger.logException("SystemUtils", "Could not calculate screen size in inch", e);
			return 0;
		} 
	}

	/**
	 * Returns whichever of width and height is smaller, so the result is the same in either
	 * orientation. Failure falls back to 240.
	 */
	public static int getSmallestScreenDimension(Context context) {
		try {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			 if (metrics.widthPixels < metrics.heightPixels)
				 return metrics.widthPixels;
			 else
				 return metrics.heightPixels;
		} catch (Exception e) {
			Logger.logException("SystemUtils", "Could not detect screen size", e);
			// Return safe value
			return 240;
		}
	}

	/**
	 * A missing service or no active network also reports false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null)
				return info.isConnected();
		}
		
		return false;
	}

	/**
	 * A missing setting reads as 0, which counts as off.
	 */
	public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
	}
	
	/**
	 * Falls back to 1 if the package can't be found.
	 */
	public static int getVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} 
		catch (PackageManager.NameNotFoundException nameNotFoundException) {
			Logger.logWarning("SystemUtils", "Could not read version code");
		}
		
		return 1;
	}

	public static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} 
		catch (PackageManager.NameNotFoundException nameNotFoundException) {
			Logger.logWarning("SystemUtils", "Could not read version name");
		}
		
		return "-";
	}
	
	/**
	 * Set on the first call to getShortVersionName and reused for the rest of the process.
	 */
	private static String cachedVersionName;
	
	/**
	 * Keeps only the leading major.minor and optional patch part, each 1 to 3 digits. Example:
	 * "5.12.3-beta" gives "5.12.3", and "5.12" stays "5.12". Unmatched or unreadable names become
	 * "99.9".
	 */
	public static String getShortVersionName(Context context) {
		if (cachedVersionName == null) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				String versionName = packageInfo.versionName;
			
				Pattern pattern = Pattern.compile("^([0-9]{1,3}\\.[0-9]{1,3})(\\.[0-9]{1,3})?");
				Matcher matcher = pattern.matcher(versionName);
				if (matcher.find()) {
					cachedVersionName = matcher.group(0);
				} else {
					Logger.logWarning("SystemUtils", "Could not read version name from: " + versionName);
					cachedVersionName = "99.9";
				}
			} catch (Exception e) {
				Logger.logThrowable("SystemUtils", "Could not read version name", e);
				cachedVersionName = "99.9"; // Safe value
			}
		}
		
		return cachedVersionName;
	}
	
	/**
	 * Any failure is logged and ignored, so callers need no guard.
	 */
	public static void hideKeyboard(View view) {
		try {
			Context context = view.getContext();
	        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	        
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			Logger.logException("SystemUtils", "Could not hide keyboard", e);
		}
	}
	
	/**
	 * Focuses the field and asks the input method to show the soft keyboard for it. A null field
	 * is ignored; failures are logged.
	 */
	public static void showKeyboard(View view) {
		if (view == null)
			return;
		try {
			view.requestFocus();
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			Logger.logException("SystemUtils", "Could not show keyboard", e);
		}
	}

	/**
	 * True for the keyboard's Done action only.
	 */
	public static boolean isDoneAction(int actionId) {
		return actionId == EditorInfo.IME_ACTION_DONE;
	}

	/**
	 * True for the keyboard's Search action (PickLocationFragment's search field).
	 */
	public static boolean isSearchAction(int actionId) {
		return actionId == EditorInfo.IME_ACTION_SEARCH;
	}

	/**
	 * True for the actions that finish an input: Done, Go and Send.
	 */
	public static boolean isSubmitAction(int actionId) {
		return actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_GO
				|| actionId == EditorInfo.IME_ACTION_SEND;
	}

	/**
	 * True for the submit actions and for a plain enter key, which editors report as IME_NULL.
	 */
	public static boolean isEnterAction(int actionId) {
		return actionId == EditorInfo.IME_NULL || isSubmitAction(actionId);
	}

	/**
	 * Moves the focus to an input that holds an invalid value.
	 */
	public static void markInvalidInput(View view) {
		view.requestFocus();
	}

	/**
	 * True for Norwegian (no, nb, nn).
	 */
	public static boolean isNorwegian(Locale locale) {
		String language = locale.getLanguage();
		return "no".equals(language) || "nb".equals(language) || "nn".equals(language);
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static StringBuilder getDeviceName() {
		return new StringBuilder().append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
	}

	/**
	 * Adds the manufacturer only if the model doesn't already start with it, ignoring case, and
	 * capitalises the first letter of each part. Example: "HTC" with "HTC One" gives "HTC One",
	 * and "google" with "Pixel 7" gives "Google Pixel 7".
	 */
	public static StringBuilder getFormattedDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		StringBuilder builder = new StringBuilder();
		
		if (model != null) {
			if (manufacturer == null || !model.toUpperCase(Locale.US).startsWith(manufacturer.toUpperCase(Locale.US))) {
				builder.append(Character.toUpperCase(manufacturer.charAt(0)));
				builder.append(manufacturer.substring(1, manufacturer.length()));
				builder.append(" ");
			}
		}
		
		if (model != null) {
			builder.append(Character.toUpperCase(model.charAt(0)));
			builder.append(model.substring(1, model.length()));
		}
		
		return builder;
	}

	/**
	 * The result is truncated, not rounded. Example: 3 dp at density 1.5 gives 4 px, because 4.5
	 * is cut to 4.
	 */
	public static int dpToPx(Context context, int size) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics);    
	}

	/**
	 * Same as dpToPx, under the name the Kotlin views use.
	 */
	public static int toPx(Context context, int size) {
		return dpToPx(context, size);
	}

	// Returns the default locale if its language is in SUPPORTED_LANGUAGES, otherwise UK_LOCALE
	public static Locale getSafeLocale() {
		try {
			Locale locale = Locale.getDefault();
			if (locale.getLanguage() == null || locale.getLanguage().length() == 0)
				return UK_LOCALE;
			
			// Lowercasing with a fixed locale keeps the comparison independent of the default
			// locale's case rules.
			String language = locale.getLanguage().toLowerCase(UK_LOCALE);
			for (String supportedLang : SUPPORTED_LANGUAGES) {
				if (language.equals(supportedLang))
					return locale;
			}
		} catch (Exception exception) {
			Logger.logException("SystemUtils", "getSafeLocale failed", exception);
		}
		
		return UK_LOCALE;
	}
	
	/**
	 * English is not in the list, so it returns false.
	 */
	public static boolean isScandinavianLocale(Locale locale) {
		String language = locale.getLanguage().toLowerCase(UK_LOCALE);
			for (String supportedLang : SCANDINAVIAN_LANGUAGES) {
				if (language.equals(supportedLang))
					return true;
		}
		return false;
	}

	public static void setScreenBrightness(Activity activity, float value) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.screenBrightness = value;
        activity.getWindow().setAttributes(layoutParams);
	}

	/**
	 * Same as setScreenBrightness: 1.0 is full brightness, a negative value gives control back
	 * to the user's setting.
	 */
	public static void setBrightness(Activity activity, float value) {
		setScreenBrightness(activity, value);
	}

	/**
	 * Multiplies the current zoom, so repeated calls compound. Example: 100 with fontScale 1.3
	 * becomes 130, and a second call makes it 169.
	 */
	public static void setWebTextScale(WebSettings webSettings, Configuration configuration) {
        int baseScale = webSettings.getTextZoom();
        webSettings.setTextZoom((int)(baseScale * configuration.fontScale));
	}

	/** The name the ticket list uses for openPlayStoreListing. */
	/** The ticket view's name for isNetworkConnected. */
	public static boolean isOnline(Context context) {
		return isNetworkConnected(context);
	}

	public static void openAppStore(Context context) {
		openPlayStoreListing(context);
	}

	public static void openPlayStoreListing(Context context) {
		String packageName = context.getPackageName();
		String url = "https://play.google.com/store/apps/details?id=" + packageName;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NO_HISTORY keeps the store activity out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(intent);
	}
	
	/**
	 * A missing setting is reported as disabled.
	 */
	public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
        	Logger.logException("SystemUtils", "Checking if location is enabled failed", e);
            return false;
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
	}
	
	/** The details view's name for loadDrawable. */
	public static Drawable getDrawable(int drawableRes, Context context) {
		return loadDrawable(drawableRes, context);
	}

	public static Drawable loadDrawable(int drawableRes, Context context) {
		// 0 means no resource, so null is returned without touching resources.
		if (drawableRes == 0)
			return null;
		
		return ResourcesCompat.getDrawable(context.getResources(), drawableRes, context.getTheme());
	}

	/**
	 * @param activity Activity that starts the settings screen; below Android Q it receives the result.
	 */
	public static void openInternetSettings(Activity activity) {
		try {
			// Settings panels only exist from Q on. Earlier versions open the full settings screen
			// instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				Intent panelIntent = new Intent(Settings.ACTION_SETTINGS);
				activity.startActivityForResult(panelIntent, 0);
			} else {
				Intent intent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
				activity.startActivity(intent);
			}
		} catch (Exception e) {
			new AppException(e);
			Toast.makeText(activity, R.string.exception_display_settings_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @param activity Activity that receives the result from this intent.
	 */
	public static void openAppSettings(Activity activity) {
		try {
			Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
			appSettings.addCategory(Intent.CATEGORY_DEFAULT);
			activity.startActivityForResult(appSettings, 0);
		} catch (Exception e) {
			new AppException(e);
			Toast.makeText(activity, R.string.exception_display_settings_failed, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @param activity Activity that starts the settings screen.
	 * @param channelId Notification channel ID to link to. Can be null.
	 */
	public static void openNotificationSettings(Activity activity, String channelId) {
		Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
		intent.putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());

		// Without a channel ID the app-level notification page opens.
		if (channelId != null) {
			intent.putExtra("android.provider.extra.CHANNEL_ID", channelId);
		}

		activity.startActivity(intent);
	}

	/**
	 * Opens the system's language settings; failures show a toast like the other settings links.
	 */
	public static void openLanguageSettings(Activity activity) {
		try {
			activity.startActivity(new Intent(Settings.ACTION_LOCALE_SETTINGS));
		} catch (Exception e) {
			Toast.makeText(activity, R.string.exception_display_settings_failed, Toast.LENGTH_LONG).show();
		}
	}

	/** Whether the device has NFC hardware (switched on or not). */
	public static boolean isNfcSupported(Context context) {
		return context != null && context.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_NFC);
	}

	public static void openNfcSettings(Context context) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				Intent panelIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
				context.startActivity(panelIntent);
			} else {
				Intent intent = new Intent(Settings.Panel.ACTION_NFC);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			Toast.makeText(context, R.string.exception_display_settings_failed, Toast.LENGTH_LONG).show();
		}
	}

	public static Boolean isDarkMode(Context context) {
		int orientation = context.getResources().getConfiguration().uiMode & 0x30;
		return orientation == 0x20;
	}

	public static boolean isRotationAllowed(int rotation) {
		return rotation == 6 || rotation == 2 || rotation == 4 || rotation == 0;
	}

	/** The name PickNewPaymentFragment uses for loadDrawable. */
	public static Drawable resolveIcon(int drawableRes, Context context) {
		return loadDrawable(drawableRes, context);
	}

	/** The name PickNewPaymentFragment uses for dpToPx. */
	public static int dpToPixels(Context context, int size) {
		return dpToPx(context, size);
	}

	/** The name PaymentInputFragment uses for isNetworkConnected. */
	public static boolean isNetworkAvailable(Context context) {
		return isNetworkConnected(context);
	}

	/** The name CityBikeFragment uses for setWebTextScale. */
	public static void applyLocaleSettings(WebSettings webSettings, Configuration configuration) {
		setWebTextScale(webSettings, configuration);
	}

	/** The name InfoFragment uses for setWebTextScale. */
	public static void applyLocale(WebSettings webSettings, Configuration configuration) {
		setWebTextScale(webSettings, configuration);
	}

	/** True when the app holds the fine location permission (CityBikeFragment). */
	public static boolean hasLocationAccess(Context context) {
		return androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
}
