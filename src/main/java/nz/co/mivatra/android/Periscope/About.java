/*
 * Shows the app's About screen as a locally built HTML page in a dark WebView, with the app name,
 * the installed version and a few paragraphs of text. Every link tapped in the page is handed to
 * the system as a view intent rather than loaded in place. A short apology paragraph is added only
 * when the device language is not English. The action bar's up button, enabled in onCreate, closes
 * the screen through onOptionsItemSelected.
 */
package nz.co.mivatra.android.Periscope;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public final class About extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webView = new WebView(this);
		// Uses the same dark grey as the page's CSS body background, so the view and the page
		// share one colour.
		webView.setBackgroundColor(0xff1a1a1a);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				} catch (ActivityNotFoundException e) {
					Log.e("Nodescope", "no app to open " + url, e);
				}
				return true;
			}
		});

		PackageInfo packageInfo = null;
		try {
			// Flag 0 asks for the basic package info; its versionName fills the version heading
			// below.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Nodescope", "failed to get package info", e);
		}

		String nonEnglishMessage = "";
		// getLanguage gives a lowercase language code, so "de" adds the apology paragraph and "en"
		// leaves the string empty.
		String language = Locale.getDefault().getLanguage();
		if (language != null && !language.equals("en")) {
			nonEnglishMessage = "<p>Sorry for English-only text here :(</p>";
		}

		// about_version is a format string and receives versionName as its argument.
		String html = "" +
				"<html><head><title>" + getString(R.string.label_about) + "</title>" +
				"<style type=\"text/css\">body{background-color:#1a1a1a; color:#c0c0c0;} a{color:#4090e0;}</style>" +
				"</head><body><h1>" + getString(R.string.appname) + "</h1>" +
				"<h2>" + getString(R.string.about_version, packageInfo.versionName) + "</h2>" +
				nonEnglishMessage +
                "<p>Please <a href=\"mailto:feedback@nodescope.example?subject=Nodescope feedback\">email me</a> " +
                "with any bugs/comments/feature requests, and don't forget to " +
                "<a href=\"market://details?id=nz.co.mivatra.android.Periscope\">rate " +
                "this app on the Play Store</a>.</p>" +
                "<p>If you see differences between the numbers reported by Nodescope and other tools, " +
                "it's probably because Nodescope uses file size in blocks instead of logical file size, ie. " +
                "it counts how much space files are taking up instead of how big the contents are " +
                "(which can result in a bigger <em>or</em> smaller size for a given file).</p>" +
                "<p>This tool also runs on Windows (it was mainly developed there). Get the Windows version " +
                "from <a href=\"http://developer.example/projects.htm#nodescope\">developer.example/projects.htm#nodescope</a>.</p>" +
                "<p>What do people normally put in places like this? Copyright I guess. " +
                "This app is copyright by <a href=\"http://developer.example\">Alex Sample</a>, " +
                "so don't steal it unless you really want to. " +
                "Let's see if I can remember how to do one of those signs. Here we go... &copy;. 2016. Did it work?</p>" +
				"</body></html>";

		// The HTML is passed as data, not a URL, with no base or history URL.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		setContentView(webView);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This is the up arrow enabled in onCreate; finishing returns to the previous screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
