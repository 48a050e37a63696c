/*
 * Activity that browses the file system, lists subdirectories and then files whose names contain
 * ".mp", and starts playback through status. onResume restores the current directory from
 * preferences and onPause saves it; they also register and unregister the activity with status so
 * that playback updates reach update. Tapping a name enters a directory or plays that one file.
 * The play button plays every matching file in a directory, or a file and every entry after it. A
 * long prefix shared by all names is hidden in the list.
 */
package org.lantenia.bluntmp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

public class ui extends Activity
{
	private SharedPreferences pref;

	private String curr_dir;

	private ListView files_list;
	private ImageButton pause_button;
	private ImageButton stop_button;
	private TextView    curr_file;
	private TextView    curr_dir_disp;

	private ArrayList<file_ent> curr_files;
	/**
	 * Number of leading characters hidden from each displayed name; set by
	 * update_curr_files_prefix.
	 */
	private int curr_files_prefix = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		pref = PreferenceManager.getDefaultSharedPreferences(this);

		setContentView(R.layout.ui);

		files_list = (ListView) findViewById(R.id.files);
		pause_button = (ImageButton) findViewById(R.id.pause_button);
		stop_button = (ImageButton) findViewById(R.id.stop_button);
		curr_file = (TextView) findViewById(R.id.curr_file);
		curr_dir_disp = (TextView) findViewById(R.id.curr_dir);

		getActionBar().setDisplayHomeAsUpEnabled(true);

		takeKeyEvents(true);
	}

	@Override
	public void onResume()
	{
		// Reloaded on each resume from the value onPause saves; defaults to /sdcard.
		curr_dir = pref.getString("curr_dir", "/sdcard");

		update_files_list();
		status.register_ui(this);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("curr_dir", curr_dir);
		edit.commit();

		status.register_ui(null);
		super.onPause();
	}

	/**
	 * Called by status on the UI thread; stopped disables both buttons, and a null name shows as
	 * empty.
	 */
	public void update(String filename, status.state st)
	{
		curr_file.setText(filename == null ? "" : filename);
		switch (st) {
		case playing:
			pause_button.setImageResource(android.R.drawable.ic_media_pause);
			pause_button.setEnabled(true);
			stop_button.setEnabled(true);
			break;
		case paused:
			pause_button.setImageResource(android.R.drawable.ic_media_play);
			pause_button.setEnabled(true);
			stop_button.setEnabled(true);
			break;
		case stopped:
			pause_button.setImageResource(android.R.drawable.ic_media_pause);
			pause_button.setEnabled(false);
			stop_button.setEnabled(false);
			break;
		}
	}

	public void prev_clicked(View v)
	{
		service.prev();
	}

	public void next_clicked(View v)
	{
		service.next(false);
	}

	public void pause_clicked(View v)
	{
		service.resume();
	}

	public void stop_clicked(View v)
	{
		status.service_stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Back moves up one directory and is consumed; at the root, where getParent is null, it
	    // falls through to the default behaviour.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			String orig_dir = curr_dir;
			String parent = (new File(curr_dir)).getParent();
			if (parent != null) {
				curr_dir = parent;
				update_files_list();
			}
			if (!curr_dir.equals(orig_dir))
				return true;
	    }

	    return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.ui_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		switch (item.getItemId())
		{
		case android.R.id.home:
			String parent = (new File(curr_dir)).getParent();
			if (parent != null) {
				curr_dir = parent;
				update_files_list();
			}
			break;

		case R.id.action_refresh:
			update_files_list();
			break;

		case R.id.action_help:
			Intent help = new Intent(Intent.ACTION_VIEW);
			help.setData(Uri.parse("http://www.author.example/software/bluntmp3"));
			startActivity(help);
			break;

		case R.id.action_about:
			do_about();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	private void update_files_list()
	{
		File dir = new File(curr_dir);
		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			curr_dir = "/sdcard";
			dir = new File(curr_dir);
		}

		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			status.do_toast("unable to open /sdcard");
			return;
		}

		File[] files = dir.listFiles();

		// listFiles returns null for a directory that cannot be read, so the list falls back to
		// /sdcard once more.
		if (files == null) {
			curr_dir = "/sdcard";
			dir = new File(curr_dir);
			files = dir.listFiles();
		}

		if (files == null) {
			status.do_toast("unable to read dir "+ curr_dir);
			return;
		}

		curr_dir_disp.setText(curr_dir);

		TreeSet<String> dirs = new TreeSet<String>();
		TreeSet<String> mp3s = new TreeSet<String>();

		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			String name = f.getName();
			// Directories and matching files go into separate sorted sets, so directories come
			// first and each group is in name order; other files are left out.
			if (f.isDirectory())
				dirs.add(name);
			else if (name.indexOf(".mp") != -1)
				mp3s.add(name);
		}

		curr_files = new ArrayList<file_ent>();

		for (Iterator<String> i = dirs.iterator(); i.hasNext();)
			curr_files.add(new file_ent(i.next(), true));
		for (Iterator<String> i = mp3s.iterator(); i.hasNext();)
			curr_files.add(new file_ent(i.next(), false));

		update_curr_files_prefix();

		final LayoutInflater inflater = (LayoutInflater)
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The adapter reads curr_files and curr_files_prefix when each row is drawn, so both must
		// be set before this point.
		files_list.setAdapter(new BaseAdapter() {
				public int getCount() {
					return curr_files.size();
				}
				public Object getItem(int position) {
					return null;
				}
				public long getItemId(int position) {
					return position;
				}
				public View getView(final int position, View v, ViewGroup parent) {
					if (v == null)
						v = inflater.inflate(R.layout.dir_entry, parent, false);
					file_ent f = curr_files.get(position);
					v.setBackgroundColor(f.is_dir ? 0xff002222 : 0xff000000);
					TextView tv = (TextView) v.findViewById(R.id.name_ent);
					// curr_files_prefix never exceeds the shortest name's length, because
					// update_curr_files_prefix caps it at len_min - 5, so substring stays in
					// range.
					tv.setText(f.name.substring(curr_files_prefix));
					tv.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Row views are recycled, so the listener is set again for the
								// row's current position each time.
								ui.this.name_clicked(position);
							}
						});
					View playbutton  = v.findViewById(R.id.play_ent);
					playbutton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								ui.this.play_clicked(position);
							}
						});
					return v;
				}
			});
	}

	private void name_clicked(int idx)
	{
		// Ignores a position beyond the current list.
		if (idx >= curr_files.size())
			return;

		file_ent f = curr_files.get(idx);
		String path = (new File(curr_dir, f.name)).getAbsolutePath();
		if (f.is_dir) {
			curr_dir = path;
			update_files_list();
		} else {
			status.service_start(this, new String[]{path});
		}
	}

	private void play_clicked(int idx)
	{
		if (idx >= curr_files.size())
			return;

		file_ent f = curr_files.get(idx);
		if (f.is_dir)
			status.service_start(this, mp3s_in(new File(curr_dir, f.name)));
		else
			status.service_start(this, mp3s_after(idx));
	}

	private static String[] mp3s_in(File dir)
	{
		File[] files = dir.listFiles();
		TreeSet<String> mp3s = new TreeSet<String>();

		// An unreadable directory lists as null and gives an empty list.
		for (int i = 0; files != null && i < files.length; i++) {
			File f = files[i];
			String name = f.getName();
			if (!f.isDirectory() && name.indexOf(".mp") != -1)
				mp3s.add(name);
		}

		String[] ret = new String[mp3s.size()];
		int idx = 0;
		for (Iterator<String> i = mp3s.iterator(); i.hasNext();)
			ret[idx++] = (new File(dir, i.next())).getAbsolutePath();

		return ret;
	}

	/**
	 * Paths for the clicked entry and everything after it, e.g. idx 3 in a list of 7 gives 4
	 * paths.
	 */
	private String[] mp3s_after(int idx)
	{
		String[] ret = new String[curr_files.size() - idx];
		int t = 0;
		for (Iterator<file_ent> i = curr_files.listIterator(idx); i.hasNext();) {
			File f = new File(curr_dir, i.next().name);
			ret[t++] = f.getAbsolutePath();
		}

		return ret;
	}

	/**
	 * Narrows common at each mismatch down to the prefix shared by all names. The prefix is
	 * dropped when no name is longer than 15 characters and is capped so that 5 characters of the
	 * shortest name remain. E.g. "Great Album - 01 Intro.mp3" and "Great Album - 02 Song.mp3"
	 * share 15 characters, and 15 is under 25 - 5, so the rows show "1 Intro.mp3" and "2
	 * Song.mp3".
	 */
	private void update_curr_files_prefix()
	{
		// With zero or one entry there is nothing to compare, so no prefix is hidden.
		if (curr_files.size() <= 1) {
			curr_files_prefix = 0;
			return;
		}

		String common = null;
		int len_min = -1, len_max = 0;

		for (Iterator<file_ent> iter = curr_files.iterator(); iter.hasNext();) {
			String name = iter.next().name;
			int len = name.length();
			if (len_min == -1 || len_min > len)
				len_min = len;
			if (len_max < len)
				len_max = len;

			if (common == null) {
				common = name;
				continue;
			}

			if (name.startsWith(common))
				continue;

			char[] a = common.toCharArray();
			char[] b = name.toCharArray();

			int len_cmp = a.length > b.length ? b.length : a.length;

			int len_prefix;
			for (len_prefix = 0;
			     len_prefix < len_cmp &&
			     a[len_prefix] == b[len_prefix];
			     len_prefix++)
				; /* spin */

			// A differing first character ends the scan early; common becomes empty, so the prefix
			// is 0.
			if (len_prefix == 0) {
				common = "";
				break;
			}
			
			common = common.substring(0, len_prefix);
		}

		int len_prefix = common.length();
		if (len_max <= 15)
			len_prefix = 0; /* don't bother for short names */
		len_prefix = Math.max(0,
				Math.min(len_min - 5, len_prefix));
		curr_files_prefix = len_prefix;
	}

	private String my_version()
	{
		String ret = "UNKNOWN";

		// Any lookup failure leaves "UNKNOWN".
		try {
			ret = getPackageManager().
				getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (Exception e) {}

		return ret;
	}

	private void do_about()
	{
		(new AlertDialog.Builder(this)).
			setCancelable(true).
			setPositiveButton("OK", null).
			setIcon(android.R.drawable.ic_dialog_info).
			setTitle("About").
			setMessage("BluntMP3 version "+ my_version()).
			show();
	}
	
	/**
	 * One list row: a name relative to curr_dir and whether it is a directory.
	 */
	private class file_ent {
		public String name;
		public boolean is_dir;

		public file_ent(String name2, boolean is_dir2)
		{
			super();

			name = name2;
			is_dir = is_dir2;
		}
	}
}
