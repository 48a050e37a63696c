/*
 * Player thread that walks the list held by service, opening each file, running the native decoder
 * and writing 16-bit PCM to an AudioTrack. The static semaphore lets only one instance play at a
 * time, so a replacement waits until the previous run exits. After each track it checks
 * need_to_die, forces next at end of file and calls poll. The wake lock is held for the whole loop
 * and released, with the semaphore, in finally.
 */
package org.lantenia.bluntmp3;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.PowerManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

public class mp3 extends Thread
{
	static {
		System.loadLibrary("mad");
	}

	/**
	 * A new thread blocks in acquire until the previous one's run releases the permit in its
	 * finally block.
	 */
	private static final Semaphore sem = new Semaphore(1);

	private PowerManager.WakeLock wl;

	public mp3(PowerManager.WakeLock wl2)
	{
		super();

		wl = wl2;
	}

	public void run()
	{
		try {
			sem.acquire();
		}
		catch (Exception e) {
			return;
		}

		wl.acquire();
		try {
			// playone returns false when the list is exhausted, a file fails to open or this
			// thread has been replaced.
			while (playone())
				; /* spin */
		} finally {
			wl.release();
			sem.release();
		}
	}

	private InputStream input;
	private boolean eof;
	/**
	 * Counts the 16-bit values written for the current track; service.prev reads it to decide
	 * between going back and restarting the track.
	 */
	public int samps_track;
	private int playing_idx;

	private boolean playone()
	{
		String filename = service.get_filename(this);
		if (filename == null) {
			stop_sound();
			return false;
		}

		try {
			input = new BufferedInputStream(new FileInputStream(filename));
		} catch (Exception e) {
			stop_sound();
			
			status.do_toast("failed to open "+ filename +
					": "+ e.getMessage());
			status.service_stop();
			return false;
		}

		status.update((new File(filename)).getName(), status.state.playing);
		samps_track = 0;

		runmad();
		try {
			input.close();
		} catch (Exception e) {}

		// Checked before eof is handled, so a replaced thread neither advances the shared index
		// nor keeps playing.
		if (service.need_to_die(this)) {
			stop_sound();
			return false;
		}

		// A finished track advances with force, so the index can step past the last entry and the
		// next get_filename stops the service.
		if (eof) {
			service.next(true);
			eof = false;
		}

		// The result is ignored here: the call blocks while paused and consumes a pending restart
		// flag, so that flag does not cut the next track short.
		service.poll(this);

		return true;
	}

	public void stop_sound()
	{
		if (player != null) {
			try {
				player.stop();
				player.flush();
			} catch (IllegalStateException e) {}
			player.release();
			player = null;
		}
	}

	private native void runmad();

	private byte[] filebuf = null;

	/**
	 * Returns filebuf filled with exactly len bytes, or null when poll says stop; filebuf is
	 * reused when it is large enough, and once eof is set the rest is zero-filled, e.g. len 4096
	 * with 1000 bytes left gives 1000 file bytes then 3096 zeros.
	 */
	private byte[] do_input(int len)
	{
		if (service.poll(this))
			return null;

		int i;
		if (filebuf == null || filebuf.length < len)
			filebuf = new byte[len];

		for (i = 0; !eof && i < len;) {
			int r;
			try {
				r = input.read(filebuf, i, len - i);
			} catch (Exception e) {
				status.do_toast("I/O error: "+
						e.getMessage());
				r = -1;
			}
			if (r > 0)
				i += r;
			else
				eof = true;
		}

		while (i < len)
			filebuf[i++] = 0;

		return filebuf;
	}

	private AudioTrack player = null;
	private int samps_wrote;
	private final int SAMPS_BUFSZ = 16384;

	private boolean setup(int samplerate, int numch)
	{
		if (service.poll(this))
			return false;

		if (player != null &&
		    (player.getPlaybackRate() != samplerate ||
		     player.getChannelCount() != numch))
			stop_sound();

		if (player == null) {
			player = new AudioTrack(/*stream=*/AudioManager.STREAM_MUSIC,
					samplerate,
					(numch == 1) ? 
					/*channels=*/AudioFormat.CHANNEL_OUT_MONO :
					/*channels=*/AudioFormat.CHANNEL_OUT_STEREO,
					/*audioformat=*/AudioFormat.ENCODING_PCM_16BIT,
					SAMPS_BUFSZ * 2,
					AudioTrack.MODE_STREAM);
			if (player == null ||
			    player.getAudioFormat() != AudioFormat.ENCODING_PCM_16BIT ||
			    player.getPlaybackRate() != samplerate ||
			    player.getChannelCount() != numch) {
				stop_sound();
				status.do_toast("funny result from AudioTrack");
				return false;
			}

			samps_wrote = 0;
		}

		return true;
	}

	/**
	 * Playback starts only once SAMPS_BUFSZ values are queued since setup, e.g. with 4608 per call
	 * it starts before the fourth write (13824 + 4608 >= 16384); returns false on a failed play or
	 * write or when poll says to stop.
	 */
	private boolean do_output(int nsamps, short samps[])
	{
		if (player.getPlayState() != AudioTrack.PLAYSTATE_PLAYING &&
		    samps_wrote + nsamps >= SAMPS_BUFSZ) {
			try {
				player.play();
			} catch (IllegalStateException e) {
				status.do_toast("player.play failed");
				return false;
			}
		}

		for (int i = 0; i < nsamps;) {
			int r = player.write(samps, i, nsamps - i);
			if (r > 0)
				i += r;
			else {
				status.do_toast("player.write failed");
				return false;
			}
		}
		samps_wrote += nsamps;
		samps_track += nsamps;

		if (service.poll(this))
			return false;

		return true;
	}
}
