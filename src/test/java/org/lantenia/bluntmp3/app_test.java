/*
 * Base for Robolectric tests that start the activity ui on a folder. open stores the folder path
 * in the default shared preferences under "curr_dir", then builds and sets up ui, keeping the
 * controller and activity in fields that the other helpers read. So open must run before row,
 * click, shown or ui_text. row asks the files list's adapter for a row view, click and shown look
 * inside such rows, and idle drains the main looper.
 */
package org.lantenia.bluntmp3;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Launches ui on a folder that the test makes, as the launcher would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class app_test
{
	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected ActivityController<ui> ctl;
	protected ui u;

	protected ui open(File dir)
	{
		// commit writes synchronously, so the path is stored before the activity is built on the
		// next line.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().
			putString("curr_dir", dir.getPath()).commit();
		ctl = Robolectric.buildActivity(ui.class).setup();
		return u = ctl.get();
	}

	protected View row(int i)
	{
		ListView l = (ListView) u.findViewById(R.id.files);
		// A null convertView asks the adapter for a new row, not a recycled one.
		return l.getAdapter().getView(i, null, l);
	}

	protected void click(int row, int id)
	{
		row(row).findViewById(id).performClick();
	}

	protected List<String> shown()
	{
		List<String> ret = new ArrayList<String>();
		// getCount is read again on each pass.
		for (int i = 0; i < ((ListView) u.findViewById(R.id.files)).getCount(); i++)
			ret.add(text(row(i), R.id.name_ent));
		return ret;
	}

	protected static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected String ui_text(int id)
	{
		// Searches the window's whole view tree rather than one row.
		return text(u.getWindow().getDecorView(), id);
	}

	protected static void idle()
	{
		// Runs the tasks queued on the main looper that are due now.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
