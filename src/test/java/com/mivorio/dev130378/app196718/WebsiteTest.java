/*
 * Tests the Website88167 screen, a WebView showing pages from the app's Website88167 assets
 * folder. Tests open it either from the home entry or with a NAVIGATION_PAGE extra naming a page.
 * They drive the WebViewClient, the download listener, the menu and the keys through Robolectric
 * shadows. The links helper reads a page's href values from the assets, so every link on the page
 * is tried.
 */
package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen: opened from the home screen, its page, its links and its rules. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

	static final String START = "file:///android_asset/Website88167/index.html";
	static final String ABOUT = "file:///android_asset/Website88167/about.html";

	/**
	 * Idling after setup lets work posted to the main looper run before the caller inspects the
	 * screen.
	 */
	static Website88167 open(Intent intent) {
		Website88167 site = Robolectric.buildActivity(Website88167.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return site;
	}

	static Intent page(String path) {
		return new Intent(RuntimeEnvironment.getApplication(), Website88167.class)
				.putExtra("com.mivorio.dev130378.app196718.NAVIGATION_PAGE", path);
	}

	/** The links of a page of the screen's assets, made absolute. */
	static List<String> links(Website88167 site, String file) throws Exception {
		List<String> links = new ArrayList<>();
		// The \A delimiter makes the whole file the Scanner's one token; an href holding a colon
		// is kept as an absolute URL, and any other resolves against the folder, so about.html
		// becomes ABOUT.
		try (InputStream in = site.getAssets().open("Website88167/" + file);
				Scanner text = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(text.next());
			while (m.find()) {
				String href = m.group(1);
				links.add(href.contains(":") ? href : "file:///android_asset/Website88167/" + href);
			}
		}
		return links;
	}

	@Test
	public void homeEntryShowsThePageAndHandsItsLinksToOtherApps() throws Exception {
		Intent started = HomeTest.choose(HomeTest.launch(), "Our website");
		Website88167 site = open(started);
		WebView web = site.findViewById(R.id.webView1);
		ShadowWebView shadowWeb = shadowOf(web);
		WebViewClient client = shadowWeb.getWebViewClient();
		assertEquals(START, shadowWeb.getLastLoadedUrl());
		assertEquals("Our website", site.getTitle().toString());

		// The spinner shows while a page loads; refresh reloads it.
		MenuItem refresh = shadowOf(site).getOptionsMenu().findItem(R.id.refresh);
		client.onPageStarted(web, START, null);
		assertTrue(refresh.isActionViewExpanded());
		client.onPageFinished(web, START);
		assertFalse(refresh.isActionViewExpanded());
		// Selecting refresh calls reload on the WebView once.
		site.onOptionsItemSelected(refresh);
		assertEquals(1, shadowWeb.getReloadInvocations());

		// Each link of the page: another app's intent, or the next page in the WebView.
		List<String> seen = new ArrayList<>();
		for (String link : links(site, "index.html")) {
			// True means the screen handed the URL to another app and the WebView does not load
			// it; false means the WebView loads it and no activity is started.
			boolean handedOver = client.shouldOverrideUrlLoading(web, link);
			Intent sent = shadowOf(site).getNextStartedActivity();
			if (!handedOver) {
				assertNull(sent);
				seen.add("page " + link);
			} else {
				assertEquals(Uri.parse(link), sent.getData());
				seen.add(sent.getAction() + " " + sent.getData().getScheme());
			}
		}
		// The expected order is the order of the links in index.html: five scheme links handed to
		// other apps, then about.html kept in the WebView.
		assertEquals(List.of(Intent.ACTION_VIEW + " mailto", Intent.ACTION_DIAL + " tel",
				Intent.ACTION_SENDTO + " sms", Intent.ACTION_VIEW + " geo", Intent.ACTION_VIEW + " market",
				"page " + ABOUT), seen);
		// about.html links back to the start page, so the two pages reach each other.
		assertTrue(links(site, "about.html").contains(START));

		// Back walks the history first, then leaves.
		shadowWeb.pushEntryToHistory(START);
		// Two history entries let the WebView go back once, so the back key calls goBack and the
		// screen stays open.
		shadowWeb.pushEntryToHistory(ABOUT);
		assertTrue(site.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowWeb.getGoBackInvocations());
		assertFalse(site.isFinishing());
		// With one entry left the WebView cannot go back, so a full down-up back press reaches the
		// activity, which finishes without a second goBack.
		site.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		site.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowWeb.getGoBackInvocations());
		assertTrue(site.isFinishing());
	}

	@Test
	public void upReturnsToTheHomeScreen() {
		Website88167 site = open(page("/about.html"));
		// android.R.id.home is the up button; it starts Home000 and finishes this screen.
		site.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Home000.class.getName(), shadowOf(site).getNextStartedActivity().getComponent().getClassName());
		assertTrue(site.isFinishing());
	}

	@Test
	public void linksNoAppOpensShowTheirToast() {
		// checkActivities(true) makes startActivity fail when nothing resolves the intent, so each
		// scheme reaches its failure toast while the link still counts as handled.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Website88167 site = open(page("/index.html"));
		WebView web = site.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String[][] cases = {
				{"tel:+15550100", "No phone app available"},
				{"mailto:info@example.com", "No email app configured"},
				{"geo:0,0?q=studio", "No app found to open the map location"},
				{"market://details?id=x", "No app found to open the store link"},
				{"sms:+15550100", "No app found to open the link"},
				{"mivorio:station/7817", "Failed to open station/7817"},
		};
		// The last case uses a scheme no app handles, and its toast uses the generic failure text
		// followed by the part after the scheme.
		for (String[] c : cases) {
			assertTrue(c[0], client.shouldOverrideUrlLoading(web, c[0]));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void navigationPageStaysBelowTheAssetFolder() {
		assertEquals(ABOUT, shadowOf((WebView) open(page("/about.html")).findViewById(R.id.webView1)).getLastLoadedUrl());
		// A plain parent step, one spelled with percent-escaped dots in either case, and one using
		// backslashes all fall back to START instead of leaving the folder.
		for (String path : new String[] {"/../secret.html", "/a/%2e%2e/%2E%2E/secret.html", "\\..\\secret.html"}) {
			WebView web = open(page(path)).findViewById(R.id.webView1);
			assertEquals(path, START, shadowOf(web).getLastLoadedUrl());
		}
	}

	@Test
	public void savedStateKeepsTheScreensViews() {
		Bundle saved = new Bundle();
		// The saved bundle holds the framework's view hierarchy state key, so the screen's views
		// were saved with the activity.
		Robolectric.buildActivity(Website88167.class, page("/about.html")).setup().saveInstanceState(saved);
		assertTrue(saved.containsKey("android:viewHierarchyState"));
	}

	@Test
	public void downloadIsHandedToAViewerForItsType() {
		Website88167 site = open(page("/index.html"));
		WebView web = site.findViewById(R.id.webView1);
		// The arguments are URL, user agent, content disposition, MIME type and length; the screen
		// opens an ACTION_VIEW with the URL as data and the MIME type as type.
		shadowOf(web).getDownloadListener().onDownloadStart("http://localhost/track.mp3", "agent",
				"attachment", "audio/mpeg", 1024);
		Intent sent = shadowOf(site).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		assertEquals(Uri.parse("http://localhost/track.mp3"), sent.getData());
		assertEquals("audio/mpeg", sent.getType());
	}
}
