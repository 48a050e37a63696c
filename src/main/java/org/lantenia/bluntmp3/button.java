/*
 * Receives the broadcasts sent by the notification's buttons and maps the "button" extra to a
 * player action: stop goes through status, and prev, next and resume go to service. A missing or
 * unknown value does nothing.
 */
package org.lantenia.bluntmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class button extends BroadcastReceiver
{
	public void onReceive(Context ctx, Intent intent)
	{
		System.out.println("button_service start");

		String which = intent.getStringExtra("button");

		if (which != null) {
			if (which.equals("stop"))
				status.service_stop();
			else if (which.equals("prev"))
				service.prev();
			else if (which.equals("next"))
				service.next(false);
			else if (which.equals("resume"))
				service.resume();
		}
	}
}
