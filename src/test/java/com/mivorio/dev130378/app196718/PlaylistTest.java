package com.mivorio.dev130378.app196718;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the players rest on: play order at the ends, shuffle, repeat, the track kinds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	static Playlist playlist(int size) {
		// The cast selects the Context constructor; no Context is needed here.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((android.content.Context) null);
		expander.storageKey = "Test/list";
		String[] files = new String[size], titles = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = "ASSET";
		}
		// The titles array is also passed as the third argument.
		return expander.expand(files, titles, titles, types).build();
	}

	@Test
	public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
		Playlist list = playlist(3);
		assertEquals("Test", list.folder);
		// previous at the first track stays at index 0.
		list.previous();
		assertEquals(0, list.getCurrentIndex());
		list.setCurrentIndex(2);
		// At the last track, a manual advance stays there, while an automatic one ends play with
		// -1.
		list.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, list.getCurrentIndex());
		list.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, list.getCurrentIndex());

		// ALL_TRACKS wraps both ways: an advance goes from 2 to 0, and previous goes from 0 to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(2);
		list.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, list.getCurrentIndex());
		list.previous();
		assertEquals(2, list.getCurrentIndex());

		// ONE_TRACK repeats only on automatic advances; a manual advance still moves on.
		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.setCurrentIndex(1);
		list.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(1, list.getCurrentIndex());
		list.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, list.getCurrentIndex());

		// Index 7 is out of range for three tracks, so the playlist has no current track.
		list.setCurrentIndex(7);
		assertEquals(-1, list.getCurrentIndex());
		assertFalse(list.isValidIndex(3));
		assertNull(list.getItem(-1));
	}

	@Test
	public void shufflePlaysEveryTrackOnceStartingFromTheCurrent() {
		Playlist list = playlist(6);
		list.setCurrentIndex(4);
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Set<Integer> played = new HashSet<>();
		played.add(list.getCurrentIndex());
		// Five advances after the starting track must visit the other five tracks, giving six
		// distinct indexes.
		for (int i = 0; i < 5; i++) {
			list.advance(Playlist.AdvanceMode.AUTOMATIC);
			played.add(list.getCurrentIndex());
		}
		assertEquals(6, played.size());
		// Once every track has played, with no repeat, the next advance ends play.
		list.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, list.getCurrentIndex());
	}

	@Test
	public void itemKindsAndParcelRoundTrip() {
		AudioItem live = new AudioItem();
		live.type = AudioItem.Kind.LIVE_STREAM;
		live.uri = "http://localhost/live";
		live.title = "Live";
		assertTrue(live.type.isLiveStream());
		assertTrue(live.isRemote());
		assertFalse(live.isCacheable());
		assertFalse(live.isAsset());
		AudioItem asset = playlist(1).getItem(0);
		assertTrue(asset.isAsset());
		assertFalse(asset.isRemote());
		assertFalse(AudioItem.areSame(asset, AudioItem.empty()));

		Parcel parcel = Parcel.obtain();
		live.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading it back.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.areSame(live, copy));
		assertEquals(AudioItem.Kind.LIVE_STREAM, copy.type);
	}
}
