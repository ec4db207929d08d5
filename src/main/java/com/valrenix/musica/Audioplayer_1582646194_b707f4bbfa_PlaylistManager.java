/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist file with an age check, expands the last playlist with tracks from four string-array
 * resources, and writes a playlist to a file. Each job sets a status that is kept in a volatile
 * field and also committed to private SharedPreferences, so static helpers can read it from any
 * ContextWrapper. Each job then reports its outcome through LocalBroadcastManager, and loads and
 * expansions also report to AudioService. The static lastPlaylist links the jobs: a load or an
 * expansion stores it, and EXPAND and SAVE read it. A CANCEL intent is handled in onStartCommand
 * on the main thread, which marks the running loader or expander cancelled and stops the service.
 */
package com.valrenix.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1582646194_b707f4bbfa_PlaylistManager
        extends IntentService {

        // nome base das ações, preferências e broadcasts
        private static final String NAME = "com.valrenix.musica.Audioplayer_1582646194_b707f4bbfa.PlaylistManager";

        // ações executadas
        private static final String ACTION_LOAD = NAME + ".action.LOAD";
        private static final String ACTION_EXPAND = NAME + ".action.EXPAND";
        private static final String ACTION_SAVE = NAME + ".action.SAVE";
        private static final String ACTION_CANCEL = NAME + ".action.CANCEL";

        // campos usados internamente com as ações
        private static final String EXTRA_PREFIX = "com.valrenix.musica.PlaylistManager";
        /**
         * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are also used as keys in the outgoing
         * broadcasts, so receivers read results under the same names that callers use to start
         * jobs.
         */
        private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
        private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
        /**
         * The four resource-id extras are read only by EXPAND, and each one defaults to 0 when it
         * is missing.
         */
        private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

        // preferências onde o status é salvo
        private static final String PREF_NAME = NAME;
        /**
         * The value stored under this key is a PlaylistStatus constant name, written by setStatus
         * and read back by getSavedStatus.
         */
        private static final String PREF_STATUS = "STATUS";

        // broadcasts enviados
        private static final String BROADCAST_PREFIX =
            NAME
                + ".broadcast.";

        /**
         * Receivers must match these exact action strings. Every broadcast also carries
         * CATEGORY_DEFAULT, and an IntentFilter matches only when it lists every category of the
         * intent, so receiver filters need that category too.
         */
        private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
        private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

        /**
         * status mirrors the last setStatus value of this instance. It is volatile because the
         * worker thread writes it while onDestroy reads it on the main thread, and broadcastError
         * copies its name into each error broadcast.
         */
        private volatile PlaylistStatus status =
            PlaylistStatus.UNKNOWN;

        // a instância é mantida enquanto o IntentService executa
        private volatile Playlist.PlaylistLoader loader;
        /**
         * loader and expander hold the object of the job now running, so onStartCommand and
         * onDestroy, on the main thread, can mark it cancelled. Each new job replaces them and
         * nothing here clears them, so after a job ends they still point at its finished object.
         */
        private volatile Playlist.PlaylistExpander expander;

        // inicializado em onCreate
        private LocalBroadcastManager broadcastManager;
        /**
         * cancelled is set by a CANCEL intent and is not reset anywhere in this code, so every
         * later EXPAND handled by this instance takes its cancelled branch, and so does every
         * later LOAD once its file has been read. A new service instance starts with false.
         */
        private volatile boolean cancelled;
        /**
         * Being static, lastPlaylist outlives the service instance and is shared with the rest of
         * the process through the package-private getter and setter. Each successful load or
         * expansion replaces it.
         */
        private static Playlist lastPlaylist = null;


        /**
         * IntentService uses this name for its worker thread.
         */
        public Audioplayer_1582646194_b707f4bbfa_PlaylistManager() {

                super(
                    Audioplayer_1582646194_b707f4bbfa_PlaylistManager.class.getSimpleName()
                    );

                }

        // ações
        public static String getActionPrefix() {

            // Every ACTION_ and BROADCAST_ string defined here begins with this prefix, but the
            // EXTRA_ keys use a different prefix and do not.
            return NAME + ".";

            }

        static Playlist getLastPlaylist() {

                return lastPlaylist;

                }

        /**
         * Lets code outside the service choose the playlist that the next EXPAND or SAVE will use.
         */
        static void setLastPlaylist(Playlist playlist) {

                lastPlaylist = playlist;

                }

        /**
         * Builds an explicit intent aimed at this service, and the caller still has to start it
         * with startService. The age extra is always written as 0 here.
         */
        static Intent createLoadIntent(Context context, String filename)
            {

                Intent i = new Intent(
                    ACTION_LOAD,
                    null,
                    context,
                    Audioplayer_1582646194_b707f4bbfa_PlaylistManager.class
                    );


                i.putExtra(
                    EXTRA_FILENAME,
                    filename
                    );


                // 0 = aceita a lista independentemente da idade
                long
                    maxAgeMillis = 0;

                i.putExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    maxAgeMillis
                    );

                return i;

                }

        // carregamento
        private Playlist loadPlaylist(String filename,
            long maxAgeMillis)
            {

                // Returns null whenever the header is cancelled, has an error, is too old, or the
                // file is missing or unreadable. The status is set in every case except cancel
                // after the header, where it stays LOADING.
                Playlist
                    result =
                        null;

                // The field is assigned before read starts, so a CANCEL that arrives during the
                // read can reach this loader through onStartCommand.
                loader = new Playlist.PlaylistLoader();

                if (loader == null) {

                    return result;

                    }

                 try {

                     // The time is taken before read, so time spent reading does not add to the
                     // measured age.
                     long
                         now =
                             System.currentTimeMillis();

                     // obtem cabeçalho
                     loader.read(this,
                         filename
                         );

                     // ok
                     if (!loader.isCancelled() &&
                         !loader.hasFailed())
                         {

                         long
                             ageMillis =
                                 now -
                                 loader.timestamp;

                         // A maxAgeMillis of 0 or less accepts any age. Otherwise the age must lie
                         // in [0, maxAgeMillis], so a timestamp in the future, which gives a
                         // negative age, counts as stale. Example: a limit of 86400000 and a
                         // timestamp 90000000 ms before now give an age of 90000000, which is over
                         // the limit, so the status becomes STALE and the result is null.
                         if ((maxAgeMillis <= 0) ||
                             ((ageMillis >= 0) &&
                                 (ageMillis <= maxAgeMillis)))
                             {

                             // The status becomes FRESH only after toPlaylist returns.
                             result =
                                 loader.toPlaylist(this);

                             // AudioService gets the playlist on this worker thread before
                             // onHandleIntent checks for cancellation. It can therefore receive a
                             // playlist whose load is later reported as CANCELLED_LOADING.
                             setStatus(
                                 PlaylistStatus.FRESH
                                 );

                             // ok
                             AudioService.onPlaylistLoaded(
                                 result
                                 );

                             }
                         else
                             {

                             setStatus(
                                 PlaylistStatus.STALE
                                 );

                               }

                          }
                     else if (loader.hasFailed())
                         {
                         // A read that reports failure without throwing ends in the same
                         // ERROR_LOADING status as an IOException below.
                         setStatus(PlaylistStatus.ERROR_LOADING);
                         }

                     }

                 catch (FileNotFoundException e) {

                      // FileNotFoundException extends IOException, so this catch has to stay
                      // before the IOException catch or the code would not compile.
                      setStatus(
                          PlaylistStatus.NOT_FOUND
                          );

                       }

                 catch (IOException e) {

                      e.printStackTrace();

                      setStatus(
                          PlaylistStatus.ERROR_LOADING
                          );

                       }

                return result;

                }

        // retorna o status salvo na última vez que setStatus foi chamado
        static PlaylistStatus getSavedStatus(ContextWrapper context) {

                // Returns UNKNOWN when nothing has been stored yet. Because the value lives in
                // SharedPreferences, the result reflects the last setStatus of any instance,
                // including one from an earlier run of the process.
                PlaylistStatus
                    result =
                        PlaylistStatus.UNKNOWN;

                SharedPreferences
                    prefs =
                        context.getSharedPreferences(
                            PREF_NAME,
                            Context.MODE_PRIVATE
                            );

                if ((prefs != null) &&
                    prefs.contains(
                        PREF_STATUS
                        ))
                    {

                    String
                        status =
                            prefs.getString(
                                PREF_STATUS,
                                result.name()
                                );

                    // A stored name that matches no PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException, so renaming a constant affects values stored
                    // before the change.
                    result =
                        PlaylistStatus.
                            valueOf(
                                status
                                );

                     }

                return result;

                }

        /**
         * These checks read the stored status, not a live flag. If the process ends in the middle
         * of a job, the stored LOADING, EXPANDING or SAVING remains, and these checks keep
         * returning true until a later job stores a new status.
         */
        static boolean isLoadingOrExpanding(ContextWrapper context) {

              PlaylistStatus
                 status =
                     getSavedStatus(
                         context
                         );

              return
                  ((status == PlaylistStatus.LOADING) ||
                      (status == PlaylistStatus.EXPANDING));

              }

        static boolean isExpanding(ContextWrapper context) {

              PlaylistStatus
                  status =
                      getSavedStatus(
                          context
                          );

              return
                  (status == PlaylistStatus.EXPANDING);

              }

        static boolean isSavingOrExpanding(ContextWrapper context) {

              PlaylistStatus
                  status =
                      getSavedStatus(
                          context
                          );

              return
                  ((status == PlaylistStatus.SAVING) ||
                      (status == PlaylistStatus.EXPANDING));

                }

        @Override
        public void onCreate() {

                // broadcastManager is set here, before any onHandleIntent call, because every
                // broadcast in this class goes through it without a null check.
                super.onCreate();

                // obtém uma referência ao broadcastManager
                // que a Activity também verá
                broadcastManager =
                    LocalBroadcastManager.getInstance(
                        this
                        );

                 }

        /**
         * commit writes synchronously on the calling thread, so the status is stored before
         * setStatus returns and therefore before any broadcast that follows it.
         */
        private void writeStatusPreference(String status,
            PlaylistStatus value)
            {

                SharedPreferences
                    prefs =
                        getSharedPreferences(
                            PREF_NAME,
                            Context.MODE_PRIVATE
                            );

                if (prefs != null) {

                    SharedPreferences.Editor
                        editor =
                            prefs.edit();

                    if (editor != null) {

                        editor.putString(
                            status,
                            value.name()
                            );

                        editor.commit();

                         }

                     }

                 }

        // guarda o último status registrado
        private void setStatus(PlaylistStatus value) {

                // The field is written first, so broadcastError and onDestroy see the new value
                // even if the preference file cannot be opened.
                status =
                    value;

                writeStatusPreference(
                    PREF_STATUS,
                    value
                    );

                }

        @Override
        public void onDestroy()
            {

                // A loader created by savePlaylist is left alone while the status is SAVING, so
                // destroying the service does not flag a write that is in progress. Loaders for
                // loads that are still pending or running are marked cancelled.
                if (status != PlaylistStatus.SAVING &&
                     loader != null &&
                     (loader.isPending() ||
                     loader.isRunning()))
                    {

                     loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;

                     }

                if (expander != null &&
                     (expander.isPending() ||
                     expander.isRunning()))
                    {

                     expander.cancel();

                     }

                super.onDestroy();

                }

        private void savePlaylist(Playlist playlist, String filename) {

           // Null or empty input fails at once with ERROR_SAVING, and the error broadcast omits
           // the filename when it is null.
           if ((playlist == null) || (filename == null) || ("".equals(filename))) {

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
           } else {

                setStatus(PlaylistStatus.SAVING);

                   // The playlist is wrapped in a new loader that performs the write. Storing it
                   // in the loader field together with the SAVING status set just above is what
                   // makes onDestroy leave it untouched.
                   loader = new Playlist.PlaylistLoader(playlist);
                   if (loader == null)
                       return;

                   try {
                       loader.write(this, filename);

                       setStatus(PlaylistStatus.SAVED);

                       broadcastPlaylistSaved(filename);
                   } catch (IOException e) {
                       e.printStackTrace();

                       setStatus(PlaylistStatus.ERROR_SAVING);

                       broadcastError(filename, null);
                   }
            }
        }

        private void broadcastPlaylistSaved(String filename)
        {
                Intent
                    intent = new Intent();

                intent.setAction(
                    BROADCAST_PLAYLIST_SAVED
                    );

                intent.addCategory(
                    Intent.CATEGORY_DEFAULT
                    );

                // Receivers of the saved broadcast get only the filename and no playlist id.
                intent.putExtra(
                    EXTRA_FILENAME,
                    filename
                    );

                broadcastManager.sendBroadcast(
                    intent
                    );

                }

        /**
         * The status extra is read from the field when the broadcast is sent, so every caller sets
         * the error or cancel status before calling this. The filename and playlist id are added
         * only when they are non-null, so receivers must handle either one being absent.
         */
        private void broadcastError(String filename, String playlistId) {

            Intent
                intent = new Intent();

            intent.setAction(
                BROADCAST_ERROR
                );

            intent.addCategory(
                Intent.CATEGORY_DEFAULT
                );

            intent.putExtra(
                EXTRA_STATUS,
                status.name()
                );

            if (filename != null)
                intent.putExtra(
                    EXTRA_FILENAME,
                    filename
                    );

            if (playlistId != null)
                intent.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId
                    );

            broadcastManager.sendBroadcast(
                intent
                );

            }

        @Override
        protected void onHandleIntent(Intent intent)
            {

                // IntentService calls this on its single worker thread, one intent at a time, so
                // LOAD, EXPAND and SAVE jobs never overlap. A null intent is ignored.
                if (intent != null) {

                    String
                        action =
                            intent.getAction();

                    if (ACTION_LOAD.equals(action)) {

                        // LOADING is stored before the extras are read, so isLoadingOrExpanding
                        // already returns true while the file is being read.
                        setStatus(
                            PlaylistStatus.LOADING
                            );

                        String
                            filename =
                                intent.getStringExtra(
                                    EXTRA_FILENAME
                                    );

                        // 86400000 ms is 24 hours. This default applies only when the extra is
                        // absent, because createLoadIntent always sets it to 0.
                        long
                            maxAgeMillis =
                                intent.getLongExtra(
                                    EXTRA_MAX_AGE_MILLISECS,
                                    86400000
                                    );

                        if ((filename != null) &&
                            !("".equals(filename)))
                            {
                             Playlist
                                 playlist =
                                     this.loadPlaylist(
                                         filename,
                                         maxAgeMillis
                                         );

                             // Cancellation is checked after loadPlaylist returns, so the loader
                             // finishes or stops its read first. A cancelled expander left over
                             // from an earlier EXPAND in this instance also makes this load count
                             // as cancelled.
                             if (cancelled || (loader != null && loader.isCancelled()) ||
                                     (expander != null && expander.isCancelled())) {
                                 setStatus(PlaylistStatus.CANCELLED_LOADING);
                                 broadcastError(filename, null);
                                 } else {

                                 // ok
                                 if (playlist != null)
                                     {

                                     // Notifica via broadcast que a lista foi carregada
                                     if (playlist != null)
                                         {

                                         Intent
                                             intent1 =
                                                 new Intent();

                                         intent1.setAction(
                                             BROADCAST_PLAYLIST_LOADED
                                             );

                                         intent1.addCategory(
                                             Intent.CATEGORY_DEFAULT
                                             );

                                         // lastPlaylist is replaced before the broadcast is sent,
                                         // so a receiver that calls getLastPlaylist on this
                                         // broadcast sees the new playlist.
                                         lastPlaylist = playlist;

                                         intent1.putExtra(
                                             EXTRA_FILENAME,
                                             filename
                                             );

                                         intent1.putExtra(
                                             EXTRA_PLAYLIST_ID,
                                             playlist.id
                                             );

                                         broadcastManager.sendBroadcast(
                                             intent1
                                             );

                                          }

                                     // Returning here skips the not-loaded broadcast below, so a
                                     // load with a filename that is not cancelled sends exactly
                                     // one of the two broadcasts.
                                     return;

                                      }

                                 // Se não conseguiu carregar
                                 Intent
                                     intent1 =
                                         new Intent();

                                 // Notifica via broadcast que a lista não foi carregada
                                 intent1.setAction(
                                     BROADCAST_PLAYLIST_NOT_LOADED
                                     );

                                 intent1.addCategory(
                                     Intent.CATEGORY_DEFAULT
                                     );

                                 // The status here is NOT_FOUND, STALE or ERROR_LOADING, and it
                                 // stays LOADING if the loader was cancelled after reading the
                                 // header.
                                 intent1.putExtra(
                                     EXTRA_STATUS,
                                     status.name()
                                     );

                                 intent1.putExtra(
                                     EXTRA_FILENAME,
                                     filename
                                     );

                                 broadcastManager.sendBroadcast(
                                     intent1
                                     );
                             }

                            }
                        // nome de arquivo ausente
                        else
                            {

                            // A null or empty filename skips reading altogether and reports
                            // ERROR_LOADING.
                            setStatus(
                                PlaylistStatus.ERROR_LOADING
                                );

                            broadcastError(
                                filename,
                                null
                                );

                             }

                         }

                    // expande a última playlist com os arrays de recursos
                    else if (ACTION_EXPAND.
                        equals(
                            action
                            ))
                        {

                        // EXPANDING is stored before any work starts, so isExpanding and the other
                        // two checks report it during the expansion.
                        setStatus(
                            PlaylistStatus.EXPANDING
                            );

                        // Expansion works on the static lastPlaylist, so a load or setLastPlaylist
                        // must have set it first. Otherwise the job stops with ERROR_EXPANDING and
                        // an error broadcast that carries neither a filename nor an id.
                        Playlist
                            playlist =
                                lastPlaylist;

                        if (playlist == null) {

                            setStatus(
                                PlaylistStatus.ERROR_EXPANDING
                                );

                            broadcastError(
                                null,
                                null
                                );

                            return;

                            }

                        // playlistId is kept for the error broadcasts. Each resource-id extra
                        // defaults to 0 and is passed straight to Resources.getStringArray, so
                        // callers must supply valid string-array ids for all four.
                        String
                            playlistId =
                                playlist.id;

                        // resIDs
                        int
                          filesResId =
                            intent.getIntExtra(
                                   EXTRA_FILES_RES_ID,
                                   0
                                   ),

                         titlesResId =
                             intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                0
                                ),

                         descriptionsResId =
                             intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                0
                                ),

                         trackTypesResId =
                             intent.getIntExtra(
                                 EXTRA_TRACK_TYPES_RES_ID,
                                 0
                                 );

                        // salva em seguida ?
                        String
                            filename =
                                intent.getStringExtra(EXTRA_FILENAME);

                        // A save needs the extra to be true and a filename that is not empty.
                        // Example: with the extra true and filename "", saveAfterwards is false
                        // and no save is tried. A null filename passes this test, reaches
                        // savePlaylist and ends as ERROR_SAVING with an error broadcast.
                        boolean
                            saveAfterwards = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false) && !"".equals(filename);

                         if (cancelled) {

                             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                             // This branch sets playlist to null and returns, so no second
                             // error broadcast follows.
                             broadcastError(null, lastPlaylist.id);

                             playlist = null;
                             return;
                         } else if (playlist != null) {

                              Resources
                                  res =
                                      this.getResources();

                              if (res != null) {

                                  // The new playlist keeps the id, title, artist, album, genre and
                                  // artwork of lastPlaylist. Its tracks come from the four arrays
                                  // in the order files, titles, descriptions, types.
                                  expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);

                                  if (expander != null) {
                                      expander.artist = lastPlaylist.artist;
                                      expander.album = lastPlaylist.album;
                                      expander.genre = lastPlaylist.genre;
                                      expander.artwork = lastPlaylist.artwork;

                                      playlist = expander
                                              .setTracks(res.getStringArray(filesResId),
                                                      res.getStringArray(titlesResId),
                                                      res.getStringArray(descriptionsResId),
                                                      res.getStringArray(trackTypesResId))
                                              .build();
                                  } else
                                      playlist = null;
                             } else playlist = null;

                        }
                         // foi cancelada durante a expansão
                         if (expander != null && expander.isCancelled()) {

                             // A cancel that reaches the expander takes precedence even when build
                             // returned a playlist. In that case nothing goes to AudioService,
                             // lastPlaylist stays unchanged and no save follows.
                             setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                             broadcastError(null, playlistId);

                             }

                         // ok
                         else if (playlist != null) {

                             setStatus(PlaylistStatus.EXPANDED);

                             // AudioService gets the expanded list; lastPlaylist is replaced
                             // with it a few lines further down.
                             AudioService.onPlaylistExpanded(
                                 playlist);

                             if (playlist != null)
                                 {

                                 Intent
                                     intent1 =
                                         new Intent();

                                 intent1.setAction(
                                     BROADCAST_PLAYLIST_EXPANDED
                                     );

                                 intent1.addCategory(
                                     Intent.CATEGORY_DEFAULT
                                     );

                                 lastPlaylist = playlist;

                                 intent1.putExtra(
                                     EXTRA_PLAYLIST_ID,
                                     playlist.id
                                     );

                                 broadcastManager.sendBroadcast(
                                     intent1
                                     );

                                 }

                             // The save uses the expanded playlist and runs inside this same
                             // intent, after the EXPANDED broadcast. The SAVING status it sets,
                             // followed by SAVED or ERROR_SAVING, replaces EXPANDED.
                             if (saveAfterwards)
                                  savePlaylist(playlist,
                                      filename
                                      );

                              }

                         // erro
                         else
                             {

                             // This branch is reached when getResources returned null, which
                             // leaves playlist null.
                             setStatus(
                                 PlaylistStatus.ERROR_EXPANDING
                                 );

                             broadcastError(
                                 null,
                                 playlistId
                                 );

                              }

                        }

                    // salva a última playlist
                    else if (ACTION_SAVE.
                        equals(
                            action
                            ))
                        {

                        // SAVE writes lastPlaylist. When that is null, or the filename is missing
                        // or empty, savePlaylist stores ERROR_SAVING instead.
                        setStatus(PlaylistStatus.SAVING);

                        savePlaylist(lastPlaylist,
                                intent.getStringExtra(
                                    EXTRA_FILENAME));
                         }
                    // aborta
                    else if (ACTION_CANCEL.
                        equals(
                            action
                            ))
                        {
                            // o cancelamento é tratado em onStartCommand
                        }
                     }

                }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, which is why a CANCEL can
        // reach a job that onHandleIntent is still running on the worker thread.
        if (intent != null) {
            final String
                    action =
                    intent.getAction();

            if (ACTION_CANCEL.
                    equals(
                            action
                    ))
            {
                // The flag is set before the loader and expander are touched, so a job that
                // finishes between these steps still meets the cancelled checks in onHandleIntent.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy. The
                // intent is still passed to super below, which queues it for onHandleIntent, where
                // the CANCEL branch does nothing.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
