/*
 * Tests NowPlayingNotifier, which carries track info, play state and artwork from the core into a
 * MediaSession and passes the session's transport buttons back as core calls. The notifier is made
 * off the main thread and its session only once the main looper runs, so updates sent earlier must
 * be held and applied then. RecordingMediaSession keeps the last metadata and callback set on any
 * session. Core calls are counted from log lines under the tag core.
 */
package com.sytatra.airserver.android.tv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import com.sytatra.airserver.android.tv.utils.QLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NowPlayingNotifierTest.RecordingMediaSession.class)
public class NowPlayingNotifierTest {

    /** Keeps what reaches the session, which the host's MediaSession does not read back. */
    @Implements(MediaSession.class)
    public static class RecordingMediaSession extends ShadowMediaSession {
        /**
         * Static so the test can read them without the shadow instance; setUp clears them because
         * they outlive each test.
         */
        static MediaMetadata metadata;
        static MediaSession.Callback callback;

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            metadata = value;
        }

        @Implementation
        protected void setCallback(MediaSession.Callback value, Handler handler) {
            callback = value;
        }
    }

    private Activity activity;
    private NowPlayingNotifier notifier;

    @Before
    public void setUp() {
        QLog.setup(RuntimeEnvironment.getApplication());
        RecordingMediaSession.metadata = null;
        RecordingMediaSession.callback = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** As the core does it: from a thread of its own; the session is made on the UI thread. */
    private void createFromCoreThread(Runnable updatesBeforeTheSession) throws InterruptedException {
        // join waits for the constructor and the updates, so by the time it returns both have run
        // on that thread and the session is still unmade.
        Thread core = new Thread(() -> {
            notifier = new NowPlayingNotifier(activity, activity, 77);
            updatesBeforeTheSession.run();
        });
        core.start();
        core.join();
    }

    private MediaSession session() {
        // Private field read by reflection; it is null until the main looper has run the session
        // creation.
        return ReflectionHelpers.getField(notifier, "mMediaSession");
    }

    private PlaybackState state() {
        // The state last given to the session, read from the MediaSession's own field.
        return ReflectionHelpers.getField(session(), "mPlaybackState");
    }

    private static long coreHeard(String call) {
        return ShadowLog.getLogsForTag("core").stream().filter(log -> log.msg.equals(call)).count();
    }

    @Test
    public void trackAndStateSetBeforeTheSessionReachItAndButtonsReachTheCore() throws Exception {
        createFromCoreThread(() -> {
            notifier.updateTrackInfo("id-1", "Song", "Artist", "Album");
            notifier.updatePlayState(1);
        });
        // Updates made before the session existed are not lost: once the main looper idles they
        // reach it.
        assertNull(session());
        shadowOf(Looper.getMainLooper()).idle();

        MediaMetadata metadata = RecordingMediaSession.metadata;
        assertEquals("id-1", metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
        // The title fills both title and display title, and the album goes to the display
        // description.
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE));
        assertEquals("Artist", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("Album", metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION));
        assertEquals(PlaybackState.STATE_PLAYING, state().getState());
        assertEquals(1.0f, state().getPlaybackSpeed(), 0);
        assertTrue(session().isActive());

        // Each transport button becomes one core call named after it.
        RecordingMediaSession.callback.onPlay();
        RecordingMediaSession.callback.onPause();
        RecordingMediaSession.callback.onSkipToNext();
        RecordingMediaSession.callback.onSkipToPrevious();
        RecordingMediaSession.callback.onStop();
        for (String button : new String[] {"onPlay", "onPause", "onSkipToNext", "onSkipToPrevious", "onStop"}) {
            assertEquals(button, 1, coreHeard("NowPlayingNotifier." + button + "()"));
        }
        MediaSession.Callback buttons = RecordingMediaSession.callback;
        // dispose clears the session's callback, and a press on the old callback object no longer
        // reaches the core, so onPlay stays at 1.
        notifier.dispose();
        assertNull("the session is released", RecordingMediaSession.callback);
        buttons.onPlay();
        assertEquals(1, coreHeard("NowPlayingNotifier.onPlay()"));
    }

    @Test
    public void playStatesAreMappedAndOnlyPlayingOrPausedIsActive() throws Exception {
        createFromCoreThread(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // With no track sent, no metadata is set when the session is made.
        assertNull(RecordingMediaSession.metadata);
        // Each row holds the core state, the expected PlaybackState and whether the session is
        // active. Values 0 to 4 map to none, playing, paused, stopped and error, and the unknown 9
        // falls back to none. Only playing runs at speed 1, and only playing or paused keeps the
        // session active.
        int[][] expected = {
                {0, PlaybackState.STATE_NONE, 0}, {1, PlaybackState.STATE_PLAYING, 1}, {2, PlaybackState.STATE_PAUSED, 1},
                {3, PlaybackState.STATE_STOPPED, 0}, {4, PlaybackState.STATE_ERROR, 0}, {9, PlaybackState.STATE_NONE, 0}};
        for (int[] row : expected) {
            notifier.updatePlayState(row[0]);
            assertEquals(row[1], state().getState());
            assertEquals(row[1] == PlaybackState.STATE_PLAYING ? 1f : 0f, state().getPlaybackSpeed(), 0);
            assertEquals(row[2] == 1, session().isActive());
        }
    }

    @Test
    public void artworkIsDecodedAndNullOrEmptyClearsIt() throws Exception {
        createFromCoreThread(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG is encoded here and decoded back into the art bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        notifier.updateArtwork(png.toByteArray());
        assertNotNull(RecordingMediaSession.metadata.getBitmap(MediaMetadata.METADATA_KEY_ART));
        // An empty array or null removes the art key rather than keeping the old picture.
        notifier.updateArtwork(new byte[0]);
        assertFalse(RecordingMediaSession.metadata.containsKey(MediaMetadata.METADATA_KEY_ART));
        notifier.updateArtwork(png.toByteArray());
        notifier.updateArtwork(null);
        assertFalse(RecordingMediaSession.metadata.containsKey(MediaMetadata.METADATA_KEY_ART));
    }
}
