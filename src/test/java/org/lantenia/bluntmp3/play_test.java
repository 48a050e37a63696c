package org.lantenia.bluntmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays a.mp3 (44.1 kHz stereo), b.mp3 (22.05 kHz mono) and c.mp3 (48 kHz stereo, 4 s) of a 440 Hz
 * tone through ui, service, mp3 and the decoder.
 */
public class play_test extends app_test
{
	// The PCM that the decoder gives for each whole file.
	static final int A_BYTES = 101376, B_BYTES = 25344, C_BYTES = 774144;
	static final int FRAME = 1152 * 4;

	File dir;
	service s;
	/** Each run of writes to one AudioTrack: its sample rate and its bytes. */
	final List<int[]> runs = new ArrayList<int[]>();
	final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	AudioTrack last;
	/** The player stops at the first write whose run this picks, until go(). */
	volatile Predicate<int[]> hold;
	final Semaphore held = new Semaphore(0), go = new Semaphore(0);

	final ShadowAudioTrack.OnAudioDataWrittenListener device = (track, data, format) -> {
		int[] r;
		synchronized (runs) {
			if (track != last)
				runs.add(new int[]{format.getSampleRate(), 0});
			last = track;
			r = runs.get(runs.size() - 1);
			r[1] += data.length;
			pcm.write(data, 0, data.length);
		}
		Predicate<int[]> h = hold;
		if (h != null && h.test(r)) {
			hold = null;
			held.release();
			go.acquireUninterruptibly();
		}
	};

	@Before
	public void files() throws Exception
	{
		dir = tmp.getRoot();
		for (String f : new String[]{"a.mp3", "b.mp3", "c.mp3"})
			try (InputStream in = getClass().getResourceAsStream("/" + f)) {
				Files.copy(in, new File(dir, f).toPath());
			}
		ShadowAudioTrack.addAudioDataListener(device);
	}

	@After
	public void off()
	{
		ShadowAudioTrack.removeAudioDataListener(device);
	}

	/** Clicks a row's control and starts the service that ui asked for, as Android would. */
	void play(int row, int id, Predicate<int[]> h)
	{
		hold = h;
		click(row, id);
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		s = Robolectric.buildService(service.class, i).create().startCommand(0, 1).get();
	}

	void until(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		idle();
		assertTrue(done.getAsBoolean());
	}

	void held() throws Exception
	{
		assertTrue(held.tryAcquire(10, TimeUnit.SECONDS));
		idle();
	}

	void ended() throws Exception
	{
		until(() -> shadowOf(s).isStoppedBySelf());
	}

	Notification notice()
	{
		NotificationManager nm = (NotificationManager)
			RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(1);
	}

	View notice_view()
	{
		return notice().contentView.apply(RuntimeEnvironment.getApplication(), null);
	}

	/** Clicks a button of the notification's own view; its PendingIntent goes to button. */
	void notice_click(int id)
	{
		notice_view().findViewById(id).performClick();
		idle();
	}

	static int icon(View v, int id)
	{
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** ui's buttons: prev, pause, next, stop. */
	View button(int i)
	{
		return ((ViewGroup) u.findViewById(R.id.pause_button).getParent()).getChildAt(i);
	}

	int total()
	{
		synchronized (runs) {
			return pcm.size();
		}
	}

	String rates()
	{
		String ret = "";
		for (int[] r : runs)
			ret += r[0] + ":" + r[1] + " ";
		return ret.trim();
	}

	/** Sign changes of the left channel, 16-bit little-endian stereo, past a threshold. */
	int crossings()
	{
		byte[] b = pcm.toByteArray();
		int n = 0, sign = 0;
		for (int i = 0; i < b.length; i += 4) {
			int v = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
			if (Math.abs(v) > 1000 && Integer.signum(v) != sign) {
				n += sign == 0 ? 0 : 1;
				sign = Integer.signum(v);
			}
		}
		return n;
	}

	@Test
	public void tapping_a_name_plays_that_file() throws Exception
	{
		open(dir);
		play(0, R.id.name_ent, r -> true);
		held();
		assertEquals("a.mp3", ui_text(R.id.curr_file));
		assertEquals("a.mp3", text(notice_view(), R.id.notice_curr));
		assertFalse(shadowOf(s).isForegroundStopped());
		go.release();
		ended();
		assertEquals("44100:" + A_BYTES, rates());
		// Half a second of 440 Hz crosses zero about 440 times.
		assertTrue(crossings() > 420 && crossings() < 460);
		assertEquals("", ui_text(R.id.curr_file));
		assertFalse(u.findViewById(R.id.pause_button).isEnabled());

		// A listed file that is gone when tapped.
		new File(dir, "b.mp3").delete();
		play(1, R.id.name_ent, null);
		ended();
		assertEquals("failed to open " + new File(dir, "b.mp3") + ": " + new File(dir, "b.mp3") +
				" (No such file or directory)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void a_file_rows_play_control_plays_to_the_end_of_the_listing() throws Exception
	{
		open(dir);
		play(1, R.id.play_ent, null);
		ended();
		assertEquals("22050:" + B_BYTES + " 48000:" + C_BYTES, rates());
	}

	@Test
	public void a_folder_rows_play_control_plays_its_files() throws Exception
	{
		File sub = tmp.newFolder("sub");
		new File(dir, "a.mp3").renameTo(new File(sub, "a.mp3"));
		new File(dir, "b.mp3").renameTo(new File(sub, "b.mp3"));
		new File(sub, "notes.txt").createNewFile();
		open(dir);
		play(0, R.id.play_ent, null);
		ended();
		assertEquals("44100:" + A_BYTES + " 22050:" + B_BYTES, rates());
		assertEquals(dir.getPath(), ui_text(R.id.curr_dir));

		// A listed folder that can no longer be read plays nothing.
		for (File f : sub.listFiles())
			f.delete();
		sub.delete();
		play(0, R.id.play_ent, null);
		ended();
	}

	/** The player has paused: both pause buttons show play, and the audio device gets nothing. */
	void check_paused() throws Exception
	{
		View pause = u.findViewById(R.id.pause_button);
		until(() -> icon(pause, R.id.pause_button) == android.R.drawable.ic_media_play);
		assertEquals(android.R.drawable.ic_media_play, icon(notice_view(), R.id.notice_pause));
		int n = total();
		Thread.sleep(50);
		assertEquals(n, total());
	}

	@Test
	public void pause_and_resume() throws Exception
	{
		open(dir);
		play(2, R.id.name_ent, r -> r[1] > 100000);
		held();
		button(1).performClick();
		go.release();
		check_paused();
		hold = r -> r[1] > 100000;
		button(1).performClick();
		held();
		notice_click(R.id.notice_pause);
		go.release();
		check_paused();
		notice_click(R.id.notice_pause);
		ended();
		assertEquals(C_BYTES, total());
	}

	@Test
	public void next_and_previous() throws Exception
	{
		open(dir);
		play(0, R.id.play_ent, r -> r[0] == 44100);
		held();
		button(2).performClick();
		hold = r -> r[0] == 22050;
		go.release();
		held();
		notice_click(R.id.notice_next);
		hold = r -> r[0] == 48000;
		go.release();
		held();
		// In c's first 3 seconds previous goes back to b, which plays through to c.
		button(0).performClick();
		hold = r -> r[0] == 48000 && r[1] > 600000;
		go.release();
		held();
		// On the last file next does nothing; later than 3 seconds previous restarts c.
		button(2).performClick();
		notice_click(R.id.notice_prev);
		go.release();
		ended();
		assertEquals("44100:" + FRAME + " 22050:1152 48000:" + FRAME + " 22050:" + B_BYTES +
				" 48000:" + (131 * FRAME + C_BYTES), rates());
	}

	@Test
	public void stop() throws Exception
	{
		open(dir);
		play(2, R.id.name_ent, r -> true);
		held();
		button(3).performClick();
		go.release();
		ended();
		assertTrue(shadowOf(s).isForegroundStopped());
		assertEquals(FRAME, total());
		assertFalse(u.findViewById(R.id.stop_button).isEnabled());
		assertFalse(u.findViewById(R.id.pause_button).isEnabled());
		assertEquals("", ui_text(R.id.curr_file));

		play(2, R.id.name_ent, r -> true);
		held();
		notice().contentIntent.send();
		assertEquals(ui.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		notice_click(R.id.notice_stop);
		go.release();
		ended();
		assertEquals(2 * FRAME, total());

		// The system restarts the sticky service with no intent: there is no list, so it stops.
		s = Robolectric.buildService(service.class).create().get();
		s.onStartCommand(null, 0, 2);
		ended();
	}
}
