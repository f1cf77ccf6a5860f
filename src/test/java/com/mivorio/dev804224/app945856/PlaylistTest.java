/*
 * Checks how Playlist moves between tracks. threeTracks builds a fresh three-track list, and each
 * test then changes the public repeatMode and shuffleMode fields between calls to next and
 * previous. After each call the test checks both the boolean that came back and the resulting
 * position, so the order of mode changes and calls matters.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist's rules for moving between tracks and shuffling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist threeTracks() {
        // The four arrays run in parallel with one entry per track, so uris a, b and c sit at
        // indexes 0, 1 and 2. Each call builds a new list, so mode changes never carry over
        // between tests.
        return new Playlist.PlaylistExpander("p", "P").expand(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"ASSET", "LOCAL_FILE", "REMOTE_FILE"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = threeTracks();
        // Starting at the last index makes each next below hit the end of the list. With repeat
        // OFF, an automatic next returns false and stays at 2; with ONE_TRACK it returns true and
        // still stays at 2.
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        // With ALL_TRACKS, a manual next wraps from 2 to 0 and previous wraps from 0 back to 2.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // At index 0 with repeat OFF there is no earlier track, so previous must return false.
        p.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(p.previous());
    }

    /** Shuffle leaves the list as it is and makes a play order through every track, current first. */
    @Test
    public void shufflePlaysEveryTrackOnceInItsOwnOrder() {
        Playlist p = threeTracks();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffle must leave the stored order a, b, c untouched, as the next line checks.
        p.shuffle();
        assertEquals(List.of("a", "b", "c"), List.of(p.getItem(0).uri, p.getItem(1).uri, p.getItem(2).uri));
        Set<String> played = new HashSet<>(Set.of(p.getCurrentItem().uri));
        while (p.next(Playlist.AdvanceType.MANUAL)) assertTrue(played.add(p.getCurrentItem().uri));
        assertEquals(Set.of("a", "b", "c"), played);
        // Each successful next must land on an unseen uri, so three tracks give exactly two moves.
        // Stepping back with previous until it fails must end on b, the track that was current
        // when shuffle was called.
        while (p.previous()) { }
        assertEquals("b", p.getCurrentItem().uri);
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in SEQUENTIAL, next follows list order from b, so it gives c.
        assertTrue(p.next(Playlist.AdvanceType.MANUAL));
        assertEquals("c", p.getCurrentItem().uri);
    }
}
