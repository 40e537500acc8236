/*
 * Starts the About activity under Robolectric and reads the HTML that its one WebView got through
 * loadDataWithBaseURL. It checks the heading and version, and that the apology paragraph appears
 * only when the default locale is not English. It also checks that a tapped link goes out as an
 * ACTION_VIEW intent while the page stays loaded, and that the home item finishes the activity.
 */
package nz.co.mivatra.android.Periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Captured when the test instance is built, before either test changes the default, so
     * tearDown can put it back and one test's locale cannot leak into the next.
     */
    private final Locale mDefaultLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(mDefaultLocale);
    }

    private static WebView page(About about) {
        // The page is taken as the first child of the content frame, so any view placed ahead of
        // it would make the cast fail.
        final ViewGroup content = about.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void aboutShowsNameAndVersionAndLinksLeaveThroughView() {
        Locale.setDefault(Locale.US);
        final About about = Robolectric.setupActivity(About.class);
        final WebView webView = page(about);
        final String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Nodescope</h1><h2>Version 1.0</h2>"));
        assertFalse(html.contains("Sorry for English-only"));

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:a@b.example"));
        final Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("mailto:a@b.example", link.getDataString());
        // The page data is unchanged after the link, so the click loaded nothing into the WebView.
        assertEquals(html, shadowOf(webView).getLastLoadDataWithBaseURL().data);

        assertTrue(about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutApologisesForANonEnglishLocale() {
        Locale.setDefault(Locale.ITALY);
        final ShadowWebView.LoadDataWithBaseURL page =
                shadowOf(page(Robolectric.setupActivity(About.class))).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains("<p>Sorry for English-only text here :(</p>"));
    }
}
