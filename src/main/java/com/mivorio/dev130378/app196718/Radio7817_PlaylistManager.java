/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome as a local
 * broadcast. onHandleIntent dispatches on the intent action. LOAD reads a file through
 * PlaylistLoader and checks its age, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static helpers. Loaded or expanded playlists go into a static field
 * shared with callers and are also handed to AudioService.
 */
package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

        /**
         * As an IntentService, it queues incoming intents and handles them one at a time on a
         * worker thread, while onStartCommand and onDestroy run on the main thread.
         */
        public class Radio7817_PlaylistManager extends IntentService {
            private static final String ACTION_PREFIX = "com.mivorio.dev130378.app196718.Radio7817.PlaylistManager.";
            private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
            static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
            static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
            private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
            /**
             * Broadcast actions reuse the action prefix with a "broadcast." segment, so one prefix
             * covers everything this service sends and receives.
             */
            private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
            static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
            private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
            static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
            private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
            private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
            /**
             * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders must
             * use these constants rather than build the keys themselves.
             */
            private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app196718.PlaylistManager.extra.";
            static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
            static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
            static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
            static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
            /**
             * A value of zero or less turns the age check in loadPlaylist off entirely.
             */
            static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
            static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
            static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
            private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
            static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
            /**
             * Status is persisted under STATUS_PREF in this private preferences file, so getStatus
             * works even when no service instance exists.
             */
            private static final String PREFS_NAME = "com.mivorio.dev130378.app196718.Radio7817.PlaylistManager";
            // one day
            private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
            private android.support.v4.content.LocalBroadcastManager broadcastManager;
            /**
             * Static, so the last loaded or expanded playlist outlives the service instance that
             * produced it, as long as the process lives.
             */
            private static Playlist currentPlaylist;
            /**
             * Volatile because the worker thread writes it while onDestroy on the main thread
             * reads it; broadcastError copies its name into the error intent.
             */
            private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
            /**
             * Holds the loader of the job in progress, so a cancel or destroy on the main thread
             * can mark it cancelled mid-run.
             */
            private volatile Playlist.PlaylistLoader loader;
            private volatile Playlist.PlaylistExpander expander;
            /**
             * Set only by a CANCEL intent and never cleared here, so once set it marks every later
             * job in this instance as cancelled.
             */
            private volatile boolean cancelled;
            private static final String STATUS_PREF = "STATUS";

            public Radio7817_PlaylistManager() {
                super("Radio7817_PlaylistManager");
            }

            /**
             * Max age 0 makes loadPlaylist accept the file however old it is, unlike an intent
             * without the extra, which gets the one-day default.
             */
            static Intent createLoadIntent(Context context, String filename) {
                Intent intent = new Intent(ACTION_LOAD, null, context, Radio7817_PlaylistManager.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
                return intent;
            }

            // Loads the playlist from a file; returns null if it is missing, stale or could not be read.
            private Playlist loadPlaylist(String filename, long maxAgeMILLISECS) {
                Playlist playlist = null;

                try {
                    loader = new Playlist.PlaylistLoader();
                    if (loader != null) {
                        // The clock is read before load, so time spent reading the file is not
                        // counted as part of the playlist's age.
                        long now = System.currentTimeMillis();
                        loader.load(this, filename);
                        // If the loader was cancelled or failed without throwing, status stays at
                        // LOADING and null is returned.
                        if (!loader.isCancelled() && !loader.hasFailed()) {
                            // Example: timestamp 10:00 and now 10:30 give an age of 1,800,000 ms,
                            // which passes the default of 86,400,000. A timestamp in the future
                            // gives a negative age, which is rejected as STALE whenever a positive
                            // max age is set.
                            long age = now - loader.timestamp;
                            if (maxAgeMILLISECS <= 0L || age >= 0L && age <= maxAgeMILLISECS) {
                                playlist = loader.read(this);
                                setStatus(PlaylistStatus.FRESH);
                                // AudioService gets the playlist here, before onHandleIntent
                                // stores it in currentPlaylist and broadcasts.
                                AudioService.onPlaylistLoaded(playlist);
                            } else {
                                setStatus(PlaylistStatus.STALE);
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            /**
             * Falls back to UNKNOWN when the preference has never been written.
             */
            static PlaylistStatus getStatus(ContextWrapper context) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

                if (prefs != null && prefs.contains(STATUS_PREF)) {
                    status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
                }

                return status;
            }

            public static String getActionPrefix() {
                return ACTION_PREFIX;
            }

            static Playlist getCurrentPlaylist() {
                return currentPlaylist;
            }

            static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
            }

            static boolean isLoadingOrExpanding(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
            }

            /**
             * EXPANDING counts here too because an expand request can end with a save of the
             * expanded playlist.
             */
            static boolean isSavingOrExpanding(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
            }

            static boolean isExpanding(ContextWrapper context) {
                PlaylistStatus status = getStatus(context);
                return status == PlaylistStatus.EXPANDING;
            }

            /**
             * A null playlist, or a null or empty filename, skips the write and reports
             * ERROR_SAVING through an error broadcast. Otherwise the loader field is replaced by
             * one wrapping this playlist, and onDestroy leaves it alone while status is SAVING.
             */
            private void savePlaylist(Playlist playlist, String filename) {
                if (playlist != null && filename != null && !"".equals(filename)) {
                    setStatus(PlaylistStatus.SAVING);
                    loader = new Playlist.PlaylistLoader(playlist);
                    if (loader != null) {
                        try {
                            loader.save(this, filename);
                            setStatus(PlaylistStatus.SAVED);
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_SAVED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra(EXTRA_FILENAME, filename);
                            // Only success sends BROADCAST_PLAYLIST_SAVED; failures go through
                            // broadcastError with the ERROR_SAVING status attached.
                            broadcastManager.sendBroadcast(intent);
                        } catch (IOException e) {
                            e.printStackTrace();
                            setStatus(PlaylistStatus.ERROR_SAVING);
                            broadcastError(filename, null);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }

            private void setStatus(PlaylistStatus statusIn) {
                status = statusIn;
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putString(STATUS_PREF, statusIn.name());
                        // commit writes synchronously, so a receiver that calls getStatus after
                        // the following broadcast sees the new value.
                        editor.commit();
                    }
                }
            }

            /**
             * The current status name travels with the error, so receivers can tell a cancel from
             * a load, expand or save failure; a null filename or ID is simply left off.
             */
            private void broadcastError(String filename, String playlistID) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ERROR);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                if (filename != null)
                    intent.putExtra(EXTRA_FILENAME, filename);
                if (playlistID != null)
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
                broadcastManager.sendBroadcast(intent);
            }

            @Override
            public void onCreate() {
                super.onCreate();
                // Every send path uses broadcastManager, so it must be ready before the first
                // intent is handled.
                broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
            }

            @Override
            public void onDestroy() {
                // While saving, the loader is left to finish so the file write is not cut off; in
                // any other state a pending or running loader is marked cancelled.
                if (status != PlaylistStatus.SAVING) {
                    if (loader != null && (loader.isPending() || loader.isRunning())) {
                        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                    }
                }
                if (expander != null && (expander.isPending() || expander.isRunning())) {
                    expander.cancel();
                }
                super.onDestroy();
            }

            @Override
            protected void onHandleIntent(Intent intent) {
                if (intent != null) {
                    final String action = intent.getAction();
                    if (ACTION_LOAD.equals(action)) {
                        // LOADING is recorded before the filename is checked, so even a rejected
                        // request leaves a final status behind.
                        setStatus(PlaylistStatus.LOADING);
                        final String filename = intent.getStringExtra(EXTRA_FILENAME);
                        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                        if (filename != null && !"".equals(filename)) {
                            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                            // Any of the three cancel signals turns the result into
                            // CANCELLED_LOADING, even when a playlist was read.
                            if ( !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
                                if (playlist != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // currentPlaylist is set before the broadcast goes out, so
                                    // receivers that call getCurrentPlaylist get the new playlist.
                                    currentPlaylist = playlist;
                                    broadcast.putExtra(EXTRA_FILENAME, filename);
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                } else {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // At this point status is NOT_FOUND, STALE or ERROR_LOADING,
                                    // or still LOADING if the loader was cancelled or failed
                                    // without an exception.
                                    broadcast.putExtra(EXTRA_STATUS, status.name());
                                    broadcast.putExtra(EXTRA_FILENAME, filename);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                            } else {
                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                broadcastError(filename, null);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                            broadcastError(filename, null);
                        }
                    } else if (ACTION_EXPAND.equals(action)) {
                        setStatus(PlaylistStatus.EXPANDING);
                        // Expansion always works on whatever currentPlaylist holds; if it is null,
                        // the error is broadcast with no playlist ID.
                        Playlist playlist = currentPlaylist;

                        if (playlist != null) {
                            String playlistID = playlist.id;
                            // Each of the four ids defaults to 0 and is passed straight to
                            // getStringArray, so callers must supply all of them.
                            int titlesResId =
                                    intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                            0);
                            int descriptionsResId =
                                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                            0);
                            int trackTypesResId =
                                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                            0);
                            int filesResId =
                                    intent.getIntExtra(EXTRA_FILES_RES_ID,
                                            0);
                            String filename = intent.getStringExtra(EXTRA_FILENAME);
                            // An empty filename turns saving off, but a null one passes this test
                            // and is later rejected by savePlaylist with ERROR_SAVING.
                            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                            Playlist expandedPlaylist = null;

                            // This catches a cancel that arrived before the expander exists; later
                            // cancels reach the expander field directly.
                            if (cancelled) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlist.id);
                                return;
                            } else if (playlist != null) {
                                Resources resources = getResources();

                                if (resources != null) {
                                    // The expander is stored in the field before the arrays are
                                    // read, so a cancel from onStartCommand can reach it during
                                    // expand.
                                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                    if (expander != null) {
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descriptionsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        String[] files = resources.getStringArray(filesResId);
                                        expander.description = playlist.description;
                                        expander.author = playlist.author;
                                        expander.artwork = playlist.artwork;
                                        expander.link = playlist.link;
                                        // The arrays are passed as files, titles, descriptions,
                                        // trackTypes, an order that differs from the order they
                                        // are read in.
                                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                            // Cancellation is checked first, so a cancelled expansion is reported
                            // as cancelled even if build returned a playlist.
                            if (expander != null && expander.isCancelled()) {
                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, playlistID);
                            } else  if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    Intent broadcast = new Intent();
                                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    // The expanded playlist replaces the current one before the
                                    // broadcast, and any save that follows writes this new
                                    // playlist.
                                    currentPlaylist = expandedPlaylist;
                                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(broadcast);
                                }
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            } else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistID);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, null);
                        }
                    } else if (ACTION_SAVE.equals(action)) {
                        setStatus(PlaylistStatus.SAVING);
                        // The filename comes only from the intent, so a SAVE without it ends in
                        // ERROR_SAVING.
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    } else if (ACTION_CANCEL.equals(action)) {
                        // cancelling is handled in onStartCommand
                    }
                }
            }

            /**
             * This runs on the main thread as soon as the intent arrives, so a cancel reaches the
             * job currently running instead of waiting in the queue behind it. stopSelf then leads
             * to onDestroy, which cancels any pending loader or expander.
             */
            @Override
            public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (ACTION_CANCEL.equals(action)) {
                        cancelled = true;
                        if (loader != null) {
                            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                        }
                        if (expander != null) {
                            expander.cancel();
                        }
                        stopSelf();
                    }
                }
                // The superclass queues every intent, CANCEL included, for onHandleIntent, where
                // CANCEL does nothing.
                return super.onStartCommand(intent, flags, startId);
            }
        }
// kate: space-indent on; indent-width 4; mixedindent off; indent-mode normal;
// vim: ts=4:sw=4:sts=4:et:ai
