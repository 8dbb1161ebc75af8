/*
 * Shows an info page in a WebView loaded from a local "info.html" file. Each resume shows a
 * progress state, hides the WebView and starts an InfoPageLoader, whose callback loads the file
 * once it succeeds. When the page finishes loading, the progress views are hidden and the WebView
 * is shown. Links never navigate inside the WebView: the contact-form link opens the contact
 * forms, file URLs are ignored, and other URLs go to an external viewer. A load error shows a
 * dialog whose result closes the activity, while the retry code runs the load again.
 */
package no.calvadex.mobile.activity.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.InfoActivity;
import no.calvadex.mobile.controller.fragment.ExceptionDialogHelper;
import no.calvadex.mobile.controller.fragment.FragmentControllerBase;
import no.calvadex.mobile.controller.fragment.OfflinePageController;
import no.calvadex.mobile.error.AppException;
import no.calvadex.mobile.favorites.InfoPageLoader;
import no.calvadex.mobile.request.callback.ViewRequestCallback;
import no.calvadex.mobile.util.Locales;
import no.calvadex.mobile.util.Logger;

public class InfoFragment extends FragmentControllerBase {

    public static final String TAG = "InfoFragment";

    private ExceptionDialogHelper mDialogController;
    private OfflinePageController mOfflinePageController;
    /**
     * Set in setupWebView during onCreateView. The loader callback and the key listener both use
     * it.
     */
    private WebView webView;

    public static Intent createActivityIntent(final Context context) {
        return new Intent(context, InfoActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        mOfflinePageController = addController(
                new OfflinePageController(this, R.id.layout_root));
        mDialogController = addController(new ExceptionDialogHelper(this,
                getErrorMessageReader()));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup)inflater.
            inflate(R.layout.main_info_fragment, container, false);
        // The WebView is configured here, before onResume calls displayInfoPage to load content
        // into it.
        setupWebView(root);
        return root;
    }

    private void setupWebView(final ViewGroup root) {
        webView = root.findViewById(R.id.webView);
        final WebSettings webSettings = webView.getSettings();
        // JavaScript stays off. File access is on because the page is loaded from a file URL in
        // the app's files directory.
        webSettings.setJavaScriptEnabled(false);
        webSettings.setSupportZoom(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setAllowFileAccess(true);
        // A transparent background lets the layout behind the WebView show through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        Locales.applyLocale(webSettings, getResources().getConfiguration());

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Logger.logInfo(TAG, "Info webview got redirect: " + url);
                // Every branch returns true, so the WebView itself never follows a clicked link.
                if(url.equals("ruter://contactForm")) {
                    startActivity(ListContactFormsFragment.createActivityIntent(getActivity()));
                } else if (url.startsWith("file://")) {
                    Logger.logDebug(TAG, "Cannot load url: " + url);
                } else {
                    // Do not load with webview
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Undoes displayInfoPage's progress state by hiding the controller's views and
                // making the WebView visible again.
                mOfflinePageController.hideAllViews();
                root.findViewById(R.id.webView).setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });

        // Back scrolls to the top when the page is scrolled down
        webView.setOnKeyListener((v, keyCode, event) -> {
            // Only key-down is checked; for key-up the listener returns false.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Example: at scrollY 250, Back scrolls to the top and is consumed. A second
                    // Back at scrollY 0 returns false and is left to the activity.
                    if (webView.getScrollY() > 100) {
                        webView.scrollTo(0,0);
                        return true;
                    }
                }
            }
            return false;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        displayInfoPage();
    }

    private void displayInfoPage() {
        if (getView() == null) {
            return;
        }
        // The progress state stays until onPageFinished swaps the WebView back in.
        mOfflinePageController.onProgress(R.string.dialog_loading_spinner);
        getView().findViewById(R.id.webView).setVisibility(View.GONE);

        final ViewRequestCallback serviceCallback =
                new ViewRequestCallback(mOfflinePageController, mDialogController,
                    R.string.dialog_loading_spinner, RC_RETRY_INFO, null) {
                    @Override
                    public <T> void onSuccess(final T data) {
                        // The loaded data itself is ignored; success only means the file can now
                        // be read from the files directory. If it is unreadable, a toast is shown
                        // and the activity closes, and a detached fragment does nothing.
                        if (getActivity() != null && getActivity().getFileStreamPath("info.html").canRead()) {
                            webView.loadUrl("file:///"+getActivity().getFilesDir()+ File.separator +"info.html");
                        } else if (getActivity() != null) {
                            Toast.makeText(getActivity(),
                                R.string.exception_info_page_not_found, Toast.LENGTH_LONG).show();
                            getActivity().finish();
                        }
                    }

                    @Override
                    public void onError(final AppException exception) {
                        // The error dialog reports back under RC_DIALOG_INFO, and onActivityResult
                        // then closes the activity.
                        mDialogController.handleExceptionForResult(exception, RC_DIALOG_INFO);
                    }
                };
        final InfoPageLoader task = new InfoPageLoader(this,
            serviceCallback);
        // Each call to displayInfoPage, including a retry, uses the same fixed loader id.
        getManager().initLoader(13, null, task);
    }

    private static final int RC_DIALOG_INFO = 3030;
    /**
     * Given to ViewRequestCallback as its retry code. A result with this code runs displayInfoPage
     * again.
     */
    private static final int RC_RETRY_INFO = 4026;

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode,
                                 final Intent data) {
        Logger.logInfo(TAG, "Got activityResult requestCode " + requestCode
                + "/ resultCode: " + resultCode);
        switch (requestCode) {
            case RC_DIALOG_INFO:
                // Any result from the error dialog closes the activity, whatever its resultCode.
                getActivity().finish();
                break;
            case RC_RETRY_INFO:
                displayInfoPage();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

}
