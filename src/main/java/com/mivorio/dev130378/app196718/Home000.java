/*
 * Fills the home list from one string array of titles and, on a tap, starts the class named at the
 * same position in a second array of class names; both arrays must stay the same length and in the
 * same order.
 */
package com.mivorio.dev130378.app196718;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists the app's entries by their titles and opens the one chosen. Email4335 is
 * no activity, so its entry runs its intent instead.
 */
public class Home000 extends MivorioActivity implements AdapterView.OnItemClickListener {

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Home";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// An empty array makes ParentChecker report no parent, and with isParentReachable
		// returning false the home screen shows no Up arrow.
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list exists here only because super.onCreate already ran the setContentView() hook
		// below, which loads activity_000.
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped position indexes the entries array just as it indexes the titles the adapter
		// shows.
		String className = getResources().getStringArray(R.array.activity_000_entries)[position];
		if (Email4335.class.getName().equals(className)) {
			new Email4335().runIntent(this);
		} else {
			startActivity(new Intent().setClassName(this, className));
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_000);
	}
}
