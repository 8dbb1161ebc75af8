/*
 * Hosts a web view that loads a payment page from the launching intent's URL. It closes the
 * activity when navigation reaches the ok or cancel redirect address, setting RESULT_OK or
 * RESULT_CANCELED and handing back the caller's "returnPackage" bundle. The web view client drives
 * a loading overlay and the offline page controller. Each page start shows the overlay and starts
 * a 60-second timeout thread, and a clean finish hides the overlay after a short delay. Load
 * errors, lost network or a timeout are passed to the offline controller with request code 4037.
 * Its outcome returns through onActivityResult, where success reloads the page and anything else
 * cancels the payment.
 */
package no.calvadex.mobile.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.PaymentInputActivity;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.error.CodeException;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

public class PaymentInputFragment extends FragmentControllerBase
{
	public static final String TAG = "PaymentInputFragment";
	/**
	 * Intent extra key written by createActivityIntent and read in onViewCreated for the first URL
	 * to load.
	 */
	private static final String CONFIRMATION_URL = "confirmationUrl";
	private static final String CREATE_AGREEMENT = "createAgreement";
	/**
	 * Pause between a successful page finish and hiding the overlay.
	 */
	private static final int DIALOG_SMOOTH_DELAY_MS = 500;
	private View overlayView;
	/**
	 * At most one timeout thread is live: each page start interrupts the previous one before
	 * replacing it.
	 */
	private Thread timeoutThread;
	/**
	 * Cleared on every page start and set only after a finish with network; the timeout thread
	 * reads it after its sleep.
	 */
	private boolean pageLoaded;
	/**
	 * Set by onReceivedError so that a following onPageFinished neither hides the overlay nor
	 * reports the page a second time.
	 */
	private boolean pageLoadedWithErrors;
	private boolean snackbarDismissed;

	protected WebView webView;
	protected OfflinePageController mOfflinePageController;


	/**
	 * Builds the intent the caller starts for a result; the returnPackage bundle is echoed back
	 * unchanged in every result this fragment sets.
	 */
	public static Intent createActivityIntent(final Context context, final String url, final boolean createAgreement, final Bundle returnPackage)
	{
		final Intent result = new Intent(context, PaymentInputActivity.class);
		result.putExtra(CONFIRMATION_URL, url);
		result.putExtra(CREATE_AGREEMENT, createAgreement);
		result.putExtra("returnPackage", returnPackage);
		return result;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		mOfflinePageController = addController(new OfflinePageController(this, R.id.layout_root));
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		ViewGroup rootView;
		// If inflation throws, the user gets a toast and the activity closes; a null view means
		// Android does not call onViewCreated, so no URL is loaded.
		try
		{
			rootView = (ViewGroup) inflater.inflate(R.layout.payment_input_fragment, container, false);
		}
		catch(final Exception e)
		{
			Toast.makeText(getActivity(), getString(R.string.try_again_shortly), Toast.LENGTH_SHORT).show();
			getActivity().finish();
			return null;
		}

		overlayView = rootView.findViewById(R.id.overlay_view);

		webView = rootView.findViewById(R.id.webView);
		final WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(false);

		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
			{
				Logger.logInfo(TAG, "Payment webview started loading url: " + url);

				// Redirect addresses get no overlay or timeout because handleFinishUrl closes the
				// activity for them.
				if (isPageFinishedRedirectUrl(url)) return;

				mOfflinePageController.onProgress(R.string.dialog_loading_payment_url_spinner_message_loading);
				overlayView.setVisibility(View.VISIBLE);
				pageLoaded = false;
				pageLoadedWithErrors = false;

				// Interrupting ends the old thread's sleep through InterruptedException, so only
				// the newest page start can raise a timeout.
				if (timeoutThread != null)
					timeoutThread.interrupt();

				// The wait runs off the UI thread; if the page is still not loaded after 60
				// seconds, the error is posted back to the UI thread.
				timeoutThread = new Thread(this::waitForTimeout);

				timeoutThread.setPriority(Thread.MIN_PRIORITY);
				timeoutThread.start();

				super.onPageStarted(view, url, favicon);
			}

			private void waitForTimeout()
			{
				try
				{
					Thread.sleep(60000); // 60 secs

					if(!pageLoaded && getActivity() != null)
						getActivity().runOnUiThread(this::showTimeoutError);
				}
				catch(final InterruptedException e)
				{
					// Ignore, it happens when a new page starts loading while waiting
				}
			}

			private void showTimeoutError()
			{
				if(getActivity() != null)
				{
					mOfflinePageController.hideAllViews();
					// The timeout goes to the offline controller under request code 4037, so its
					// outcome arrives in onActivityResult like any other load failure.
					CodeException appException= new CodeException(null, 5012);
					mOfflinePageController.onError(appException, 4037, null);
				}
			}

			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl)
			{
				//
				//Page failed with error, for instance "No internet connection".
				//Let the offline page controller handle it
				//

				Logger.logInfo(TAG, "Payment webview got error: " + errorCode + ". Description: " + description);

				// Callbacks can arrive after the fragment is detached, when the controller and
				// activity can no longer be used.
				if (!isAdded())
					return;

				// An error on an ok or cancel redirect still ends the payment with that outcome
				// instead of showing an error.
				if (handleFinishUrl(failingUrl))
					return;

				pageLoadedWithErrors = true;

				// With no network the offline controller gets a plain result; with network the
				// failure is wrapped as an error with code 5017.
				if (!Locales.isNetworkAvailable(view.getContext()))
					mOfflinePageController.onResult(4037, (Bundle) null);
				else
				{
					final CodeException appException = new CodeException(null, 5017);
					mOfflinePageController.onError(appException, 4037, null);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url)
			{
				Logger.logInfo(TAG, "Payment webview got redirect: " + url);

				// Returning true keeps the web view from loading the redirect, and stopLoading
				// halts the current page while the activity finishes.
				if (handleFinishUrl(url))
				{
					webView.stopLoading();
					return true;
				}

				return false;
			}

			@Override
			public void onPageFinished(final WebView view, final String url)
			{
				Logger.logInfo(TAG, "Payment webview finished loading url: " + url);

				// Redirect pages were handled in shouldOverrideUrlLoading and must not hide the
				// overlay.
				if (isPageFinishedRedirectUrl(url)) return;
				super.onPageFinished(view, url);

				// The error path already handed the page to the offline controller.
				if (pageLoadedWithErrors) return;

				if (!Locales.isNetworkAvailable(view.getContext())){

					mOfflinePageController.onResult(4037, (Bundle) null);
				}
				else
				{
					pageLoaded = true;
					// For example, a finish at time t hides the overlay at t + 500 ms;
					// hideLoadingOverlay rechecks the activity because the fragment may have
					// detached in between.
					new Handler().postDelayed(this::hideLoadingOverlay, DIALOG_SMOOTH_DELAY_MS);
				}
			}

			private void hideLoadingOverlay()
			{
				if (getActivity() != null)
				{
					mOfflinePageController.hideAllViews();
					overlayView.setVisibility(View.GONE);
				}
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The first load shows the form-loading message; later page starts show the general
		// loading message from onPageStarted.
		mOfflinePageController.onProgress(R.string.dialog_loading_payment_url_spinner_message_loading_form);
		Logger.logInfo(TAG, "Webview init load: " + getActivity().getIntent().getStringExtra(CONFIRMATION_URL));
		webView.loadUrl(getActivity().getIntent().getStringExtra(CONFIRMATION_URL));
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// webView stays null when inflation failed.
		if (webView != null){
			webView.destroy();
		}
	}

	/**
	 * Lowercases first, then matches the redirect host as a substring anywhere in the URL, so
	 * letter case and scheme do not matter.
	 */
	private boolean isRedirectOk(final String url)
	{
		return url.toLowerCase().contains("://ok.pay-redirect.example/");
	}

	private boolean isRedirectCancel(final String url)
	{
		return url.toLowerCase().contains("://cancel.pay-redirect.example/");
	}

	private boolean isPageFinishedRedirectUrl(final String url)
	{
		final boolean result = (isRedirectOk(url) || isRedirectCancel(url));

		return result;
	}

	/**
	 * Returns true only when the activity was finished with a result; any exception during that is
	 * caught and yields false, so callers carry on as for an ordinary URL.
	 */
	private boolean handleFinishUrl(final String url)
	{
		try
		{
			if (isRedirectOk(url))
			{
				getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("returnPackage", getActivity().getIntent().getBundleExtra("returnPackage")));
				getActivity().finish();
				Logger.logInfo(TAG, "Finishing activity");
				return true;
			}
			if (isRedirectCancel(url))
			{
				getActivity().setResult(Activity.RESULT_CANCELED, new Intent().putExtra("returnPackage", getActivity().getIntent().getBundleExtra("returnPackage")));
				getActivity().finish();
				Logger.logInfo(TAG, "Finishing activity");
				return true;
			}

			Logger.logInfo(TAG, "Not finish url: " + url);

		} catch (final Exception e){
		}

		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode + "/ resultCode: " + resultCode);

		switch (requestCode)
		{
			// Result from the offline controller: RESULT_OK means the user chose to retry, so the
			// same page is reloaded; any other code cancels the payment with the original
			// returnPackage.
			case 4037:
			{
				//
				//Handle Offline handler result
				//
				if(resultCode == Activity.RESULT_OK)
				{
					webView.reload();
				}
				else
				{
					final Intent result = new Intent();
					final Bundle returnPackage = getActivity().getIntent().getBundleExtra("returnPackage");
					result.putExtra("returnPackage", returnPackage);
					getActivity().setResult(Activity.RESULT_CANCELED, result);
					getActivity().finish();
				}

				break;
			}
			default:
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
