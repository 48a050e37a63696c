/*
 * Hub linking the player thread, the service and the activity: it keeps the current file name and
 * state under its own lock, pushes them to the registered ui on its UI thread and to the service's
 * notification, and routes stop and toast requests. Either registration may be null, and then that
 * side's updates are skipped.
 */
package org.lantenia.bluntmp3;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class status
{
	private static final Object lock  = new Object();
	private static ui u = null;
	private static service s = null;

	private static String filename  = null;

	public static enum state {
		stopped, playing, paused
	};

	private static state st = state.stopped;

	public static void register_ui(ui newu)
	{
		synchronized (lock) {
			u = newu;
			if (u != null)
				u.update(filename, st);
		}
	}

	public static void register_service(service news)
	{
		synchronized (lock) {
			s = news;
		}
	}

	public static void update(String newfilename, state newst)
	{
		synchronized (lock) {
			// A playing or paused update with a null name keeps the last name; only stopped clears
			// it.
			if (newfilename != null || newst == state.stopped)
				filename = newfilename;
			st = newst;

			if (u != null) {
				final ui tui = u;
				final String tfilename  = filename;
				final state tst = st;
				tui.runOnUiThread(new Runnable() {
					public void run() {
						tui.update(tfilename, tst);
					}
				});
			}

			if (newst == state.playing || newst == state.paused)
				do_notice(filename, newst == state.paused);
		}
	}

	/**
	 * Stops any running service first, so its thread is detached before the new list starts.
	 */
	public static void service_start(Context context, String[] filenames)
	{
		service_stop();
		Intent i = new Intent(context, service.class);
		i.putExtra("filenames", filenames);
		context.startService(i);
	}

	public static void service_stop()
	{
		// stop() is called outside the lock: it takes service's lock, which the player thread holds
		// when it calls here at the end of the list.
		service ts;
		synchronized (lock) {
			ts = s;
		}
		if (ts != null)
			ts.stop();
	}

	public static void do_toast(final CharSequence str)
	{
		synchronized (lock) {
			if (u != null) {
				final ui toastu = u;
				toastu.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(toastu, str, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	private static void do_notice(CharSequence str, boolean paused)
	{
		synchronized (lock) {
			if (s != null)
				s.do_notice(str, paused, false);
		}
	}
}
