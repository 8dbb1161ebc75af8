package no.calvadex.mobile.activity.fragment;

import static no.calvadex.mobile.activity.fragment.SettingsScreens.nextStarted;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.open;
import static no.calvadex.mobile.activity.fragment.SettingsScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import no.akt.aktbillett.R;
import no.calvadex.mobile.activity.InfoActivity;
import no.calvadex.mobile.activity.ListContactFormsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;


/** The info page: the server's HTML is stored and shown in the web view, whose contact-form link opens the forms. */
@RunWith(RobolectricTestRunner.class)
public class InfoPageTest extends NewUserOnStandIn {
    @Test
    public void serverPageIsShownAndItsContactLinkOpensTheForms() throws Exception {
        InfoActivity info = open(InfoActivity.class, InfoFragment.createActivityIntent(context));
        WebView web = info.findViewById(R.id.webView);
        // Loading happens after background work, so the test polls the shadow until it has
        // recorded a URL instead of reading it at once.
        assertTrue("the page was not loaded", waitFor(() -> Shadows.shadowOf(web).getLastLoadedUrl() != null));
        File page = new File(context.getFilesDir(), "info.html");
        assertEquals("file:///" + page.getPath(), Shadows.shadowOf(web).getLastLoadedUrl());
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Calvadex Transit"));

        // the user taps the page's link
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        assertTrue("the page has no link", link.find());
        // Passing the link to the page's WebViewClient stands in for the tap.
        Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        nextStarted(ListContactFormsActivity.class);
    }
}
