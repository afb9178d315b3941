/*
 * Builds the list rows from TITLES in onCreate and, on a tap, starts the activity at the same
 * position in SCREENS, so the two arrays work as one table indexed by row position.
 */
package com.mivorio.dev546104.app965903;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the app's screens by title and opens the one tapped. */
public class HomeActivity extends ListActivity {
	/**
	 * Same order and length as TITLES: entry i is the screen opened from row i, so adding a screen
	 * needs an entry in both arrays.
	 */
	static final Class<?>[] SCREENS = {Website730299.class, Audio525160.class, Audio525162.class, Audio525167.class,
			Audio525169.class, Audio525170.class, Audio525171.class, Audio525172.class, Audio525173.class,
			Audio525174.class, Audio525175.class};
	static final int[] TITLES = {R.string.Website730299_activity_title, R.string.Audio525160_activity_title,
			R.string.Audio525162_activity_title, R.string.Audio525167_activity_title,
			R.string.Audio525169_activity_title, R.string.Audio525170_activity_title,
			R.string.Audio525171_activity_title, R.string.Audio525172_activity_title,
			R.string.Audio525173_activity_title, R.string.Audio525174_activity_title, R.string.Audio525175_activity_title};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			// Resolves each string resource id here so the adapter holds plain text.
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The position indexes SCREENS directly, which holds only while the rows are exactly the
		// TITLES entries; for example, tapping row 0 opens Website730299.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
