package com.mivorio.dev130378.app196718;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content through its setContentView() hook, shows the
 * action bar with the screen's title and leads Up to the parent that getParentClassNamesArray()
 * names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (!isToolbarEnabled()) {
				bar.hide();
			}
			bar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The screen's own views exist now; the bar's colour is the swatch, its text colour is left
		// to the screen's toolbar theme.
		onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	public static class ParentChecker {
		public ParentChecker() {
		}

		/**
		 * The parent is reachable when the screen names one and it is an activity of this app.
		 */
		public boolean isReachable(Activity activity, String key) {
			String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
			if (parents.length == 0) {
				return false;
			}
			try {
				activity.getPackageManager().getActivityInfo(new ComponentName(activity, parents[0]), 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}
}
