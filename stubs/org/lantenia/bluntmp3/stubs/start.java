/*
 * The start: does the phone's part under Robolectric and no more (see README). Launches ui on the
 * folder -Ddir, prints what its screen shows; with -Dplay=N clicks row N's play control, starts the
 * service that ui asked for, runs the main looper until the service has stopped, and prints each name
 * that ui shows and the bytes of PCM that reached the audio device.
 */
package org.lantenia.bluntmp3.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lantenia.bluntmp3.R;
import org.lantenia.bluntmp3.service;
import org.lantenia.bluntmp3.ui;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class start
{
	@Test
	public void run() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().
			putString("curr_dir", System.getProperty("dir", "/sdcard")).commit();
		ui u = Robolectric.buildActivity(ui.class).setup().get();

		System.out.println(((TextView) u.findViewById(R.id.curr_dir)).getText());
		ListView files = (ListView) u.findViewById(R.id.files);
		for (int i = 0; i < files.getCount(); i++) {
			View v = files.getAdapter().getView(i, null, files);
			boolean dir = ((ColorDrawable) v.getBackground()).getColor() == 0xff002222;
			System.out.println(i + (dir ? " [folder] " : " ") +
					((TextView) v.findViewById(R.id.name_ent)).getText());
		}

		String play = System.getProperty("play");
		if (play == null)
			return;

		final long[] pcm = {0};
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (pcm) {
				pcm[0] += data.length;
			}
		});
		((TextView) u.findViewById(R.id.curr_file)).addTextChangedListener(new TextWatcher() {
			String shown = "";
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			public void afterTextChanged(Editable s) {
				if (!shown.equals(s.toString()))
					System.out.println("ui: " + ((shown = s.toString()).isEmpty() ? "stopped" : shown));
			}
		});

		files.getAdapter().getView(Integer.parseInt(play), null, files).
			findViewById(R.id.play_ent).performClick();
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service s = Robolectric.buildService(service.class, i).create().startCommand(0, 1).get();
		while (!shadowOf(s).isStoppedBySelf()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();

		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		synchronized (pcm) {
			System.out.println(pcm[0] + " bytes of PCM reached the audio device");
		}
	}
}
