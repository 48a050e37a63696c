/*
 * Android service that owns the playlist and the one current player thread, with static controls
 * used by the UI, the notification buttons and the thread itself. All playlist state is static and
 * guarded by lock. The thread passes itself to need_to_die, get_filename and poll, so a replaced
 * thread learns it must quit. Skips move filename_idx and set restart, which poll reports to the
 * thread, and a pause holds pause_sem so that the thread blocks inside poll until resume releases
 * it.
 */
package org.lantenia.bluntmp3;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.concurrent.Semaphore;

public class service extends Service
{
	private static final int NOTICE_ID = 1;
	private static final Object lock  = new Object();
	private static mp3 thread  = null;
	private static String[] filenames  = null;
	private static int filename_idx  = 0;
	private static int playing_idx = 0;
	private static boolean paused  = false;
	private static boolean restart  = false;
	/**
	 * Held by resume while paused; poll blocks on it.
	 */
	private static final Semaphore pause_sem = new Semaphore(1);
	private static PowerManager.WakeLock wl = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		do_notice("starting", false, true);

		synchronized (lock) {
			// The old thread is only interrupted and detached here; it keeps mp3's semaphore until
			// its run exits, so the new thread waits for it.
			stop_thread();

			// A sticky restart brings a null intent, so no list, and the thread stops the service.
			filenames = intent == null ? null : intent.getStringArrayExtra("filenames");
			filename_idx = 0;

			if (wl == null)
				wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, "BluntMP3");

			thread = new mp3(wl);

			// A held pause would block the new thread in poll, so it is released; resume toggles
			// only when the new list is non-empty.
			if (paused)
				resume();
		}

		// Registered before the thread starts, so a list that ends at once still stops the service.
		status.register_service(this);
		thread.start();

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private PendingIntent button_pi(int reqcode, String action)
	{
		Intent i = new Intent(this, button.class).putExtra("button", action);
		return PendingIntent.getBroadcast(this, reqcode, i, 0);
	}

	private RemoteViews custom_notice(CharSequence txt, boolean paused)
	{
		RemoteViews ret = new RemoteViews(getPackageName(),
				R.layout.notice);
		ret.setTextViewText(R.id.notice_curr, txt);

		ret.setOnClickPendingIntent(R.id.notice_prev,
				button_pi(4, "prev"));
		ret.setImageViewResource(R.id.notice_pause,
				paused ? android.R.drawable.ic_media_play :
					 android.R.drawable.ic_media_pause);
		ret.setOnClickPendingIntent(R.id.notice_pause,
				button_pi(5, "resume"));
		ret.setOnClickPendingIntent(R.id.notice_next,
				button_pi(6, "next"));
		ret.setOnClickPendingIntent(R.id.notice_stop,
				button_pi(7, "stop"));

		return ret;
	}

	public void do_notice(CharSequence txt, boolean paused, boolean start)
	{
		Intent ui = (new Intent(this, ui.class)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pi = PendingIntent.getActivity(this, 0, ui, 0);
		Notification n = (new NotificationCompat.Builder(this)).
				setSmallIcon(R.drawable.statusicon).
				setContent(custom_notice(txt, paused)).
				setContentIntent(pi).
				setOngoing(true).
				setPriority(NotificationCompat.PRIORITY_MAX).
				setVisibility(NotificationCompat.VISIBILITY_PUBLIC).
				build();

		if (start)
			startForeground(NOTICE_ID, n);
		else
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTICE_ID, n);
	}

	public static String get_filename(mp3 who)
	{
		synchronized (lock) {
			if (need_to_die(who))
				return null;
			// Reaching the end, including next(true) stepping past the last entry, stops the
			// service and tells the caller to quit.
			if (filenames == null || filename_idx >= filenames.length) {
				status.service_stop();
				return null;
			}
			return filenames[playing_idx = filename_idx];
		}
	}

	/**
	 * Returns true when the caller should drop the current track: it was replaced, it was
	 * interrupted while paused, or a skip set restart. While paused, tryAcquire fails, so it
	 * releases audio output and blocks until resume frees the permit. It then gives the permit
	 * back at once so a later pause can take it.
	 */
	public static boolean poll(mp3 who)
	{
		if (need_to_die(who))
			return true;

		if (!pause_sem.tryAcquire()) {
			status.update(null, status.state.paused);
			who.stop_sound();
			try {
				pause_sem.acquire();
			} catch (Exception e) {
				return true;
			}
			status.update(null, status.state.playing);
		}

		pause_sem.release();

		synchronized (lock) {
			if (restart)
				restart = false;
			else
				return false;
		}

		return true;
	}

	public static boolean need_to_die(mp3 who)
	{
		synchronized (lock) {
			// Identity check: after stop_thread or a new start, thread no longer equals the old
			// mp3, so each check that thread makes returns true.
			return thread != who;
		}
	}

	private static void stop_thread()
	{
		synchronized (lock) {
			if (thread != null) {
				thread.interrupt();
				thread = null;
			}
		}
	}

	public void stop()
	{
		status.update(null, status.state.stopped);
		stop_thread();
		synchronized (lock) {
			filenames = null;
			filename_idx = 0;
		}
		status.register_service(null);
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Toggles pause; it is ignored when there is no thread or the index is past the list.
	 */
	public static void resume()
	{
		synchronized (lock) {
			if (filenames != null &&
			    filenames.length > filename_idx &&
			    thread != null) {
				paused = !paused;
				if (paused) {
					try {
						pause_sem.acquire();
					} catch (Exception e) {
						paused = false;
					}
				} else {
					pause_sem.release();
				}
			}
		}
	}

	public static void next(boolean force)
	{
		synchronized (lock) {
			if (filenames != null &&
			    (force || filenames.length > filename_idx + 1) &&
			    thread != null) {
				filename_idx++;
				restart = true;
			}
		}
	}

	public static void prev()
	{
		synchronized (lock) {
			if (filenames != null &&
			    thread != null) {
				// Steps back only when this is not the first entry and fewer than 44100 * 3 * 2
				// values of the current track have been written; otherwise restart alone replays
				// the same track.
				if (filename_idx > 0 && thread.samps_track < 44100 * 3 * 2)
					filename_idx--;
				restart = true;
			}
		}
	}
}
