/*
 * Reads a recipient address, subject and body from string resources and passes them to
 * EmailSender.send.
 */
package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.content.res.Resources;

public class Email4335
{
	public void runIntent(Context context)
	{
		// Strings are read through the application context, but the caller's own context is what
		// send receives.
		Resources res = context.getApplicationContext().getResources();
		String address = res.getString(R.string.Email4335_address);
		String subject = res.getString(R.string.Email4335_subject);
		String text = res.getString(R.string.Email4335_text);

		EmailSender.send(context, address, subject, text);
	}
}
