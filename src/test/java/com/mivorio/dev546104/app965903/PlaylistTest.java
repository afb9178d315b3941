/*
 * Checks how a playlist steps through its tracks and how its file round-trips, running under
 * Robolectric with the test application as the context. Each test builds a three-track playlist
 * through threeTracks and then drives advance, previous or shuffle, reading the result back from
 * getCurrentIndex. The file tests save through PlaylistLoader into the app's private files, load
 * it again and compare. The last test runs the manager service on a LOAD intent and reads back the
 * status it recorded and the playlist it shares statically.
 */
package com.mivorio.dev546104.app965903;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the player's jobs rest on: stepping through a playlist, and its file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Gives PlaylistLoader and openFileOutput the app's private file area, so the files written
	 * here are read back from that same place.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Expands four parallel three-entry arrays (all "FILE" in the last one) into a playlist and
	 * parks it on index 2, the last track, so that each advance test starts at the end of the
	 * list.
	 */
	private static Playlist threeTracks(Playlist.RepeatMode repeat) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
		// The file test expects the folder to come back as "Screen", the part of this key before
		// the slash.
		expander.key = "Screen/playlist_0";
		expander.repeatMode = repeat;
		String[] files = {"a.mp3", "b.mp3", "c.mp3"};
		Playlist p = expander.expand(files, files, files, new String[]{"FILE", "FILE", "FILE"}).build();
		p.setCurrentIndex(2);
		return p;
	}

	/**
	 * Each playlist starts on index 2 of 0..2. With OFF, the next index is -1, meaning no track.
	 * ALL_TRACKS wraps to 0. ONE_TRACK replays 2 when the track completed.
	 */
	@Test
	public void advanceAtTheEndFollowsTheRepeatMode() {
		Playlist off = threeTracks(Playlist.RepeatMode.OFF);
		off.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(-1, off.getCurrentIndex());
		Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
		all.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(0, all.getCurrentIndex());
		Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
		one.advance(Playlist.AdvanceReason.COMPLETED);
		assertEquals(2, one.getCurrentIndex());
		// In ONE_TRACK, a MANUAL advance still moves on, wrapping from 2 to 0.
		one.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, one.getCurrentIndex());
	}

	/**
	 * Going back from index 0 stays at 0 under OFF and wraps to 2, the last of three, under
	 * ALL_TRACKS.
	 */
	@Test
	public void previousWrapsOnlyWhenRepeatingAll() {
		Playlist off = threeTracks(Playlist.RepeatMode.OFF);
		off.setCurrentIndex(0);
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(0);
		all.previous();
		assertEquals(2, all.getCurrentIndex());
		// A seed not yet expanded has no tracks to step back to, in any mode.
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander("list", "List");
		seed.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist empty = seed.build();
		// The index is compared with its own earlier value because an unexpanded build fixes no
		// particular index.
		int before = empty.getCurrentIndex();
		empty.previous();
		assertEquals(before, empty.getCurrentIndex());
	}

	/**
	 * Starting from index 2, three MANUAL advances must land on three different indexes, so the
	 * set reaching size 3 proves no track repeated.
	 */
	@Test
	public void shuffledPlayVisitsEveryTrackOnce() {
		Playlist p = threeTracks(Playlist.RepeatMode.OFF);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			p.advance(Playlist.AdvanceReason.MANUAL);
			played.add(p.getCurrentIndex());
		}
		assertEquals(3, played.size());
	}

	/**
	 * The round trip is save, load, read, save again and load again. The age must still be 1000
	 * after the second save, so reading and resaving may not restamp it. Folder and index 2 must
	 * also survive.
	 */
	@Test
	public void fileKeepsTheListAndItsAgeAcrossSaves() throws IOException {
		Playlist p = threeTracks(Playlist.RepeatMode.OFF);
		p.lastModified = 1000;
		new Playlist.PlaylistLoader(p).save(context, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		Playlist back = loader.read(context);
		new Playlist.PlaylistLoader(back).save(context, "list.json");
		loader.load(context, "list.json");
		assertEquals(1000, loader.lastModified);
		assertTrue(back.isSamePlaylist(p) && back.hasSameTracks(p));
		assertEquals("Screen", back.folder);
		assertEquals(2, back.getCurrentIndex());
	}

	@Test
	public void missingOrBrokenFileFailsTheLoad() throws IOException {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			// FileNotFoundException is a subclass of IOException, so this catch also rules out the
			// load failing in some other way.
			loader.load(context, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
			// the manager reports NOT_FOUND
		}
		// A lone "{" is a truncated JSON object, so the loader must fail while parsing and flag
		// the error.
		try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{".getBytes());
		}
		try {
			loader.load(context, "broken.json");
			fail();
		} catch (IOException expected) {
			assertTrue(loader.hasError());
		}
	}

	/**
	 * The file is two days old (2 × 86,400,000 ms), and the maximum age is one day (86,400,000
	 * ms), so it must be reported STALE and must not be loaded.
	 */
	@Test
	public void managerDoesNotLoadAFileOlderThanTheMaximumAge() throws IOException {
		Playlist p = threeTracks(Playlist.RepeatMode.OFF);
		p.lastModified = System.currentTimeMillis() - 2 * 86400000L;
		new Playlist.PlaylistLoader(p).save(context, "old.json");
		// Clears the shared playlist first, so the null check at the end shows that this load set
		// nothing.
		Audio525160_PlaylistManager.setPlaylist(null);
		Intent load = new Intent("com.mivorio.dev546104.app965903.Audio525160.PlaylistManager.action.LOAD")
				.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.FILENAME", "old.json")
				.putExtra("com.mivorio.dev546104.app965903.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		// Calls onHandleIntent directly, so the load runs on the test thread before the status is
		// read.
		Robolectric.buildService(Audio525160_PlaylistManager.class, load).create().get().onHandleIntent(load);
		assertEquals(PlaylistStatus.STALE, Audio525160_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		assertNull(Audio525160_PlaylistManager.getPlaylist());
	}
}
