/*
 * Runs playback as a started service: each command intent becomes a PlaylistManager move followed
 * by playCurrent, pause, resume or stopPlayback. The MediaPlayer and its prepared flag are static,
 * so getPlayPosition reads them without a bound instance. playCurrent releases any old player
 * before building a new one, and prepared turns true only in onPrepared, since preparing is
 * asynchronous. Completion advances the queue, while errors, a missing song or the queue's end
 * fall into stopPlayback, which also stops the service.
 */
package com.bellatia.music.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bellatia.music.core.data.Song;
import com.bellatia.music.db.MostPlayHistoryTable;
import com.bellatia.music.db.RecentPlayHistoryTable;
import com.bellatia.music.utils.Application;

import common.Logger;
import playlist.PlaylistManager;

/**
 * Plays PlaylistManager's queue with a MediaPlayer. Screens start it with one of the ACTION_*
 * intents and hear it through LocalBroadcastManager: ACTION_PLAYER_EVENT with EXTRA_EVENT, and
 * ACTION_PLAY_HISTORY_UPDATE with EXTRA_PLAY_HISTORY_TYPE after each started song is recorded in
 * the recent (type 0) and most played (type 1) tables.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "MediaPlayerService";

    /** Plays the queue's current song from its start. */
    public static final String ACTION_PLAY = "com.bellatia.music.action.PLAY";
    public static final String ACTION_PLAY_PAUSE = "com.bellatia.music.action.PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.bellatia.music.action.NEXT";
    public static final String ACTION_PREV = "com.bellatia.music.action.PREV";
    public static final String ACTION_STOP = "com.bellatia.music.action.STOP";

    public static final String ACTION_PLAYER_EVENT = "com.bellatia.music.PlayerEvent";
    public static final String EXTRA_EVENT = "event";
    public static final int EVENT_STARTED = 1;
    public static final int EVENT_PAUSED = 2;
    public static final int EVENT_RESUMED = 3;
    public static final int EVENT_STOPPED = 4;

    public static final String ACTION_PLAY_HISTORY_UPDATE = "com.bellatia.music.PlayHistoryUpdateUi";
    public static final String EXTRA_PLAY_HISTORY_TYPE = "com.bellatia.music.PlayHistoryType";
    public static final int PLAY_HISTORY_RECENT = 0;
    public static final int PLAY_HISTORY_MOST = 1;

    /** The player's state, read by the screens; one enum with Application.PlaybackState. */
    public static class PlayerState {
        public Application.PlaybackState playbackState = Application.PlaybackState.NONE;
        /** The song playing or paused, null when none. */
        public Song song;
    }

    /**
     * Static and public, so screens read it without binding to the service.
     */
    public static final PlayerState playerState = new PlayerState();

    private static MediaPlayer mediaPlayer;
    /**
     * False until onPrepared and again after releasePlayer; it guards the player calls that need a
     * prepared player.
     */
    private static boolean prepared;

    /** Play position of the current song in ms, 0 when nothing is prepared. */
    public static int getPlayPosition() {
        // Between playCurrent and onPrepared a player exists but is unprepared, so this returns 0
        // then.
        return mediaPlayer != null && prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    private static void start(Context context, String action) {
        // startService hands the action to onStartCommand, creating the service first if it is not
        // running.
        context.startService(new Intent(context, MediaPlayerService.class).setAction(action));
    }

    public static void play(Context context) {
        start(context, ACTION_PLAY);
    }

    public static void playPause(Context context) {
        start(context, ACTION_PLAY_PAUSE);
    }

    public static void next(Context context) {
        start(context, ACTION_NEXT);
    }

    public static void prev(Context context) {
        start(context, ACTION_PREV);
    }

    public static void stop(Context context) {
        start(context, ACTION_STOP);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null; no branch matches and only the log line runs.
        String action = intent != null ? intent.getAction() : null;
        Logger.d(TAG, "onStartCommand: " + action);
        PlaylistManager queue = PlaylistManager.getInstance(this);
        if (ACTION_PLAY.equals(action)) {
            playCurrent();
        } else if (ACTION_PLAY_PAUSE.equals(action)) {
            // PLAYING pauses; PAUSED resumes only while the player is still prepared, since resume
            // calls start directly; any other state, such as NONE or STOPPED, starts the current
            // song afresh.
            if (playerState.playbackState == Application.PlaybackState.PLAYING) {
                pause();
            } else if (playerState.playbackState == Application.PlaybackState.PAUSED && prepared) {
                resume();
            } else {
                // With no current song, step forward once; if there is still none, playCurrent
                // stops playback.
                if (queue.getCurrentSong() == null) {
                    queue.moveToNext();
                }
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When moveToNext reports false there is no next song to play, so playback stops.
            if (queue.moveToNext()) {
                playCurrent();
            } else {
                stopPlayback();
            }
        } else if (ACTION_PREV.equals(action)) {
            // The move's result is ignored; playCurrent plays whatever song is current afterwards.
            queue.moveToPrev();
            playCurrent();
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        }
        // A killed service is not recreated on its own; a screen must send a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    private void setState(Application.PlaybackState state) {
        playerState.playbackState = state;
        Application.playbackState = state;
    }

    private void sendEvent(int event) {
        // Local broadcasts reach only receivers in this process, such as the one
        // FullPlayerBaseActivity registers in onStart.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent(ACTION_PLAYER_EVENT).putExtra(EXTRA_EVENT, event));
    }

    private static void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void playCurrent() {
        Song song = PlaylistManager.getInstance(this).getCurrentSong();
        // No current song ends playback rather than leaving the previous player running.
        if (song == null) {
            stopPlayback();
            return;
        }
        releasePlayer();
        // Set before preparing so onPrepared can pass it to recordPlay.
        playerState.song = song;
        mediaPlayer = new MediaPlayer();
        // Listeners go on before prepareAsync so neither the prepared nor the error callback can
        // be missed.
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(this, song.getContentUri());
            // Returns at once; onPrepared or onError follows. setDataSource can throw for an
            // unreadable uri, which the catch turns into a stop.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Logger.error(TAG, "cannot play " + song + ": " + e);
            stopPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // prepared is set first so pause and getPlayPosition may touch the player; the history is
        // written only after the started event went out.
        prepared = true;
        mp.start();
        setState(Application.PlaybackState.PLAYING);
        sendEvent(EVENT_STARTED);
        recordPlay(playerState.song);
    }

    /** Records the started song in both history tables and tells the history screens. */
    private void recordPlay(Song song) {
        // One timestamp for both tables, so the two records of a play agree.
        long now = System.currentTimeMillis();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        RecentPlayHistoryTable.recordPlay(this, song.songId, now);
        broadcasts.sendBroadcast(new Intent(ACTION_PLAY_HISTORY_UPDATE)
                .putExtra(EXTRA_PLAY_HISTORY_TYPE, PLAY_HISTORY_RECENT));
        MostPlayHistoryTable.recordPlay(this, song.songId, now);
        broadcasts.sendBroadcast(new Intent(ACTION_PLAY_HISTORY_UPDATE)
                .putExtra(EXTRA_PLAY_HISTORY_TYPE, PLAY_HISTORY_MOST));
    }

    private void pause() {
        // While the player is still preparing nothing is paused here, and onPrepared will later
        // start it and set PLAYING again.
        if (mediaPlayer != null && prepared) {
            mediaPlayer.pause();
        }
        setState(Application.PlaybackState.PAUSED);
        sendEvent(EVENT_PAUSED);
    }

    private void resume() {
        mediaPlayer.start();
        setState(Application.PlaybackState.PLAYING);
        sendEvent(EVENT_RESUMED);
    }

    private void stopPlayback() {
        // stopSelf leads to onDestroy, whose releasePlayer then finds the player already null.
        releasePlayer();
        playerState.song = null;
        setState(Application.PlaybackState.STOPPED);
        sendEvent(EVENT_STOPPED);
        stopSelf();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The next song plays, or playback stops at the end of the queue.
        if (PlaylistManager.getInstance(this).moveToNext()) {
            playCurrent();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error(TAG, "onError: " + what + ", " + extra);
        stopPlayback();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would advance the queue.
        return true;
    }
}
