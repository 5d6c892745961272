/*
 * Checks the launcher's home screen and the Up navigation that the app's screens share, using
 * Robolectric activities. launch() finds the launcher activity through the package manager, as the
 * device would; entries() reads the titles from its list adapter; and choose() clicks one and
 * returns the intent that the click started. Child is a minimal MivorioActivity whose parent list
 * and toolbar switch each test can change, so Up and a hidden bar can be checked without a real
 * screen.
 */
package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** The start: the launcher's home screen, its entries, and Up back to it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** Starts the activity the manifest names as the launcher, as the device would. */
	static Activity launch() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry, so the test follows
		// whichever activity is declared there.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> home = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() carries the activity through create, start, resume and visible, so its list is
		// populated.
		return Robolectric.buildActivity(home, intent).setup().get();
	}

	/** The titles the home screen lists, in order. */
	static List<String> entries(Activity home) {
		ListView list = home.findViewById(R.id.list);
		List<String> titles = new ArrayList<>();
		// The cast assumes each adapter item is a String title.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add((String) list.getAdapter().getItem(i));
		}
		return titles;
	}

	/** Chooses the entry with that title and returns the intent it started. */
	static Intent choose(Activity home, String title) {
		ListView list = home.findViewById(R.id.list);
		int position = entries(home).indexOf(title);
		// The position doubles as the row id; no row view is passed.
		list.performItemClick(null, position, position);
		// Returns null if the click started no activity.
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void launcherShowsTheHomeScreenAndItsEntries() throws Exception {
		Activity home = launch();
		System.out.println("Home screen " + home.getTitle() + " lists: " + entries(home));
		assertTrue(home instanceof Home000);
		assertTrue(entries(home).contains("Email us"));
	}

	@Test
	public void emailEntryOpensTheComposer() throws Exception {
		Intent sent = choose(launch(), "Email us");
		assertEquals(Intent.ACTION_SENDTO, sent.getAction());
		assertEquals("mailto", sent.getData().getScheme());
		assertEquals("info@example.com", sent.getData().getSchemeSpecificPart());
		assertEquals("Feedback", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello,", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upLeadsToTheParentThatTheScreenNames() {
		Child child = Robolectric.buildActivity(Child.class).setup().get();
		// With parents null, the parent names come from the activity_000_classes array.
		assertTrue(child.isParentReachable());
		// android.R.id.home is the Up button's item id.
		child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals(Home000.class.getName(), shadowOf(child).getNextStartedActivity().getComponent().getClassName());
		assertTrue(child.isFinishing());

		// A class that does not exist cannot be reached, and neither can an empty list.
		child.parents = new String[] {"com.mivorio.dev130378.app196718.NoSuchScreen"};
		assertFalse(child.isParentReachable());
		child.parents = new String[0];
		assertFalse(child.isParentReachable());
	}

	@Test
	public void screenWithoutToolbarHidesTheBar() {
		// The flag is static and is read during onCreate, so it is set before the build and
		// restored in finally for the other tests.
		Child.toolbar = false;
		try {
			Child child = Robolectric.buildActivity(Child.class).setup().get();
			assertFalse(child.getSupportActionBar().isShowing());
			assertEquals("Child", child.getTitle().toString());
		} finally {
			Child.toolbar = true;
		}
	}

	/** A screen below the home screen, as the app's screens declare themselves. */
	public static class Child extends MivorioActivity {
		static boolean toolbar = true;
		/**
		 * Null means the parent names are taken from resources.
		 */
		String[] parents;
		/**
		 * One checker is shared by every Child instance.
		 */
		private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

		@Override protected String getActivityTitleForAnalytics() { return "Child"; }
		@Override protected String getActivityTypeForAnalytics() { return "Test"; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override public String[] getParentClassNamesArray() {
			return parents != null ? parents : getResources().getStringArray(R.array.activity_000_classes);
		}
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
		@Override protected boolean isToolbarEnabled() { return toolbar; }
		@Override protected void setContentView() { setContentView(new TextView(this)); }
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The toolbar title is set first; the test expects getTitle to give the later setTitle
			// value.
			setToolbarTitle(android.R.string.untitled);
			setTitle("Child");
		}
	}
}
