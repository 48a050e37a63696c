/*
 * Checks browsing in ui on a temporary folder. The tests cover folders listed before files, the
 * shared name prefix cut, entering folders, leaving by the back key and the home item, refresh,
 * resume, fallback when the saved folder is gone, and the help and about menu items.
 */
package org.lantenia.bluntmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class browse_test extends app_test
{
	@Test
	public void opens_on_the_saved_folder_with_folders_first_and_the_prefix_cut() throws Exception
	{
		File dir = tmp.getRoot();
		// Folders and files are made out of order, so the sorted result shows that the listing
		// sorts them.
		for (String d : new String[]{"music_collection_z", "music_collection_y"})
			new File(dir, d).mkdir();
		// The .txt file is not listed, but the .mp3 and .mp2 files are.
		for (String f : new String[]{"music_collection_b.mp3", "music_collection_a.mp2", "music_collection_c.txt"})
			new File(dir, f).createNewFile();

		open(dir);

		assertEquals(dir.getPath(), ui_text(R.id.curr_dir));
		// The shortest name is 18 long, so 13 of the 17 shared characters are cut.
		assertEquals(Arrays.asList("ion_y", "ion_z", "ion_a.mp2", "ion_b.mp3"), shown());

		// Names that differ first at a non-ASCII character keep it.
		for (String f : new String[]{"Lieder_\u00e4_Sammlung_eins.mp3", "Lieder_\u00f6_Sammlung_zwei.mp3"})
			new File(dir, "music_collection_y/" + f).createNewFile();
		// Row 0 is the folder music_collection_y after sorting, and tapping its name opens it.
		click(0, R.id.name_ent);
		assertEquals(Arrays.asList("\u00e4_Sammlung_eins.mp3", "\u00f6_Sammlung_zwei.mp3"), shown());
	}

	@Test
	public void browses_into_folders_and_back() throws Exception
	{
		File dir = tmp.getRoot();
		File sub = tmp.newFolder("sub");
		new File(sub, "x.mp3").createNewFile();
		open(dir);

		click(0, R.id.name_ent);
		assertEquals(Arrays.asList("x.mp3"), shown());
		// The back key leaves sub for its parent.
		u.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("sub"), shown());

		click(0, R.id.name_ent);
		// The home item also goes up to the parent folder.
		shadowOf(u).clickMenuItem(android.R.id.home);
		assertEquals(dir.getPath(), ui_text(R.id.curr_dir));

		new File(dir, "y.mp3").createNewFile();
		// Refresh reads the folder again, so y.mp3 now shows after sub.
		shadowOf(u).clickMenuItem(R.id.action_refresh);
		assertEquals(Arrays.asList("sub", "y.mp3"), shown());

		click(0, R.id.name_ent);
		// After pause and resume ui still shows sub.
		ctl.pause().resume();
		assertEquals(sub.getPath(), ui_text(R.id.curr_dir));

		// The saved folder vanishes: ui falls back to /sdcard, which is not here.
		new File(sub, "x.mp3").delete();
		sub.delete();
		ctl.pause().resume();
		shadowOf(u).clickMenuItem(R.id.action_refresh);
		// The failure to open the fallback folder is reported as a toast.
		assertEquals("unable to open /sdcard", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void help_opens_the_help_page() throws Exception
	{
		open(tmp.getRoot());
		shadowOf(u).clickMenuItem(R.id.action_help);
		// This is the intent ui passed to startActivity.
		Intent i = shadowOf(u).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.author.example/software/bluntmp3", i.getDataString());
	}

	@Test
	public void about_shows_the_version() throws Exception
	{
		open(tmp.getRoot());
		shadowOf(u).clickMenuItem(R.id.action_about);
		// The about item shows its version text as the alert dialog's message.
		assertEquals("BluntMP3 version 1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
