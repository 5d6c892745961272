/*
 * A broadcast receiver whose onReceive ignores every intent it gets.
 */
package com.mivorio.dev130378.app196718;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	public SoundboardIntentReceiver() {
		super();
	}
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
