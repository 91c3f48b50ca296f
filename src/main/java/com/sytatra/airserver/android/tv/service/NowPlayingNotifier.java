/*
 * Mirrors a remote player's now-playing data into an Android MediaSession and forwards the
 * session's transport buttons back to native code. The session is built asynchronously on the UI
 * thread. Track, artwork and play-state updates that arrive before it exists are only cached in
 * fields, then replayed once it does. Play-state codes are translated into PlaybackState values
 * before publishing, and each play-state publish also refreshes the metadata. dispose zeroes the
 * native pointer, after which transport callbacks stop reaching native code, and releases the
 * session.
 */
package com.sytatra.airserver.android.tv.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.sytatra.airserver.android.tv.utils.QLog;

public class NowPlayingNotifier
{
    private static final String TAG = "NowPlayingNotifier";

    /**
     * Play-state codes as passed to updatePlayState; getAndroidPlayBackState maps them to
     * PlaybackState constants.
     */
    private static final int MRPlaybackStateUnknown = 0;
    private static final int MRPlaybackStatePlaying = 1;
    private static final int MRPlaybackStatePaused = 2;
    private static final int MRPlaybackStateStopped = 3;
    private static final int MRPlaybackStateInterrupted = 4;

    /**
     * Cached metadata, kept so the constructor's UI-thread runnable can publish values set before
     * the session existed.
     */
    private Bitmap mArtwork = null;
    private String mTrackId = null;
    private String mTrackName = null;
    private String mArtist = null;
    private String mAlbum = null;
    /**
     * Starts as the unknown code, but after updatePlayState it holds the translated PlaybackState
     * value, not the code that was passed in.
     */
    private int mPlaybackState = MRPlaybackStateUnknown;

    /**
     * Handle for the native peer; zero means no peer, and every session callback checks it before
     * calling a native method.
     */
    private long mNativeObjectPtr = 0;

    /**
     * Stays null until the constructor's UI-thread runnable runs; showNowPlaying and
     * updatePlayStateInternal return early with a warning meanwhile.
     */
    private MediaSession mMediaSession = null;

    /**
     * Implemented natively and reached only through the session callback below while
     * mNativeObjectPtr is non-zero.
     */
    private native void onPause();
    private native void onPlay();
    private native void onSkipToNext();
    private native void onSkipToPrevious();
    private native void onStop();

    public long getNativeObjectPtr()
    {
        return mNativeObjectPtr;
    }

    public void dispose()
    {
        // Cleared before releasing, so a callback that still arrives sees zero and skips the
        // native call; if the session was never created there is nothing to release.
        mNativeObjectPtr = 0;
        if (mMediaSession != null) mMediaSession.release();
    }

    public NowPlayingNotifier(Activity activity, Context context, long nativeObjectPtr)
    {
        mNativeObjectPtr = nativeObjectPtr;

        // Session creation is posted to the activity's UI thread, so the constructor returns
        // before mMediaSession is set and callers may update state in the meantime.
        activity.runOnUiThread(() -> {
            mMediaSession = new MediaSession(context, TAG);
            mMediaSession.setCallback(new MediaSession.Callback()
            {
                @Override
                public void onPause()
                {
                    super.onPause();
                    // NowPlayingNotifier.this selects the outer native method; a bare onPause()
                    // here would call this callback again.
                    if (mNativeObjectPtr != 0) NowPlayingNotifier.this.onPause();
                }

                @Override
                public void onPlay()
                {
                    super.onPlay();
                    if (mNativeObjectPtr != 0) NowPlayingNotifier.this.onPlay();
                }

                @Override
                public void onSkipToNext()
                {
                    super.onSkipToNext();
                    if (mNativeObjectPtr != 0) NowPlayingNotifier.this.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious()
                {
                    super.onSkipToPrevious();
                    if (mNativeObjectPtr != 0) NowPlayingNotifier.this.onSkipToPrevious();
                }

                @Override
                public void onStop()
                {
                    super.onStop();
                    if (mNativeObjectPtr != 0) NowPlayingNotifier.this.onStop();
                }
            });

            // Replays a play state cached before the session existed, which also republishes
            // metadata.
            if (mPlaybackState != MRPlaybackStateUnknown)
            {
                QLog.i(TAG, "mediaSession ready, updating playState: " + mPlaybackState);
                updatePlayStateInternal();
            }

            // Publishes cached metadata if any field was set before the session was ready.
            if (mArtwork != null || mTrackId != null || mTrackName != null || mArtist != null || mAlbum != null)
            {
                QLog.i(TAG, "mediaSession ready, updating mTrackId: " + mTrackId);
                showNowPlaying();
            }
        });
    }

    /**
     * With a zero pointer the transport buttons reach the session callback but never a native
     * method.
     */
    public NowPlayingNotifier(Activity activity, Context context)
    {
        this(activity, context, 0);
    }

    private static boolean isNullOrEmpty(String txt)
    {
        return txt == null || txt.isEmpty();
    }

    private void showNowPlaying()
    {
        if (mMediaSession == null)
        {
            QLog.w(TAG, "showNowPlaying: mediaSession not yet ready");
            return;
        }

        // The same track name, artist and album values fill both the display keys and the plain
        // title, artist and album keys.
        MediaMetadata.Builder metadataBuilder =
                new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, mTrackId)
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, mTrackName)
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, mArtist)
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, mAlbum)
                        .putString(MediaMetadata.METADATA_KEY_TITLE, mTrackName)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, mArtist)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, mAlbum)
                ;

        // Artwork is added only when present, so clearing it publishes metadata without art.
        if (mArtwork != null)
        {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, mArtwork);
        }

        mMediaSession.setMetadata(metadataBuilder.build());
    }

    public void updateTrackInfo(String trackId, String trackName, String artist, String album)
    {
        mTrackId = trackId;
        mTrackName = trackName;
        mAlbum = album;
        mArtist = artist;

        showNowPlaying();
    }

    public void updateArtwork(byte[] rawArtwork)
    {
        if(rawArtwork != null && rawArtwork.length != 0)
        {
            // decodeByteArray returns null for bytes it cannot decode, which likewise publishes no
            // art.
            mArtwork = BitmapFactory.decodeByteArray(rawArtwork, 0, rawArtwork.length);
        }
        else
        {
            // Null or empty input clears the artwork.
            mArtwork = null;
        }

        showNowPlaying();
    }

    /**
     * Codes outside 0 to 4 fall to the default and become STATE_NONE; for example 4 (interrupted)
     * becomes STATE_ERROR.
     */
    private static int getAndroidPlayBackState(int playbackState)
    {
        switch(playbackState)
        {
            case MRPlaybackStateInterrupted:
                return PlaybackState.STATE_ERROR;
            case MRPlaybackStatePaused:
                return PlaybackState.STATE_PAUSED;
            case MRPlaybackStatePlaying:
                return PlaybackState.STATE_PLAYING;
            case MRPlaybackStateStopped:
                return PlaybackState.STATE_STOPPED;
            case MRPlaybackStateUnknown:
            default:
                return PlaybackState.STATE_NONE;
        }
    }

    private void updatePlayStateInternal()
    {
        if (mMediaSession == null)
        {
            QLog.w(TAG, "updatePlayState: mediaSession not yet ready");
            return;
        }

        // mPlaybackState holds an Android PlaybackState value here
        PlaybackState playbackState = new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(mPlaybackState,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                        mPlaybackState == PlaybackState.STATE_PLAYING ? 1.0f : 0.0f)
                .build();

        // Speed is 1.0 only while playing and 0 otherwise, and position is always unknown; the
        // advertised actions are play/pause and skip next/previous whatever the state.
        mMediaSession.setPlaybackState(playbackState);

        // Active while playing or paused, inactive for stopped, error or none; e.g.
        // updatePlayState(2) gives STATE_PAUSED, speed 0, session active.
        if (mPlaybackState == PlaybackState.STATE_PLAYING || mPlaybackState == PlaybackState.STATE_PAUSED)
        {
            mMediaSession.setActive(true);
        }
        else
        {
            mMediaSession.setActive(false);
        }

        // Metadata is republished after every play-state change.
        showNowPlaying();
    }

    public void updatePlayState(int playbackState)
    {
        // The translated value is stored before publishing, so a state set before the session
        // exists is later replayed in its Android form.
        mPlaybackState = getAndroidPlayBackState(playbackState);
        updatePlayStateInternal();
    }
}
