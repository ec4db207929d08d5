/*
 * Holds a playlist's fields and ordered tracks, plus two ways to produce one: PlaylistLoader reads
 * or writes its JSON form, and PlaylistExpander builds it from four parallel arrays. Both move
 * through the FileState values PENDING, RUNNING and then DONE or FAILED. Another thread may set
 * CANCELLED, and both check for it before starting and again per line or per track, so a job can
 * stop early.
 */
package com.valrenix.musica;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as a JSON file in the app's files;
 * PlaylistExpander builds it anew with the tracks of four parallel string arrays.
 */
class Playlist {
  final String id;
  final String title;
  String artist;
  String artwork;
  String album;
  String genre;
  final List<AudioItem> tracks = new ArrayList<>();

  Playlist(String id, String title) {
    this.id = id;
    this.title = title;
  }

  static class PlaylistLoader {
    enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** Set to CANCELLED from the main thread while read runs on the worker thread. */
    volatile FileState state = FileState.PENDING;
    /** When the file was written, in ms since the epoch. */
    long timestamp;
    /**
     * Set by the constructor or by a successful read; toPlaylist returns it, and it is null until
     * one of those happens.
     */
    private Playlist playlist;

    PlaylistLoader() {
    }

    PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    boolean isPending() {
      return state == FileState.PENDING;
    }

    boolean isRunning() {
      return state == FileState.RUNNING;
    }

    boolean isCancelled() {
      return state == FileState.CANCELLED;
    }

    boolean hasFailed() {
      return state == FileState.FAILED;
    }

    /**
     * Throws FileNotFoundException when the app has no such file, IOException when it can't be
     * read; a cancelled read stops and leaves the playlist unset.
     */
    void read(Context context, String filename) throws IOException {
      // A loader cancelled before starting returns without opening the file.
      if (!start()) {
        return;
      }
      StringBuilder text = new StringBuilder();
      try (BufferedReader reader = new BufferedReader(
          new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
        String line;
        // readLine drops line endings and a newline is added back, which JSON reads as whitespace;
        // returning on cancel still closes the reader through try-with-resources.
        while ((line = reader.readLine()) != null) {
          if (isCancelled()) {
            return;
          }
          text.append(line).append('\n');
        }
        JSONObject json = new JSONObject(text.toString());
        // id, tracks and timestamp are required: if one is missing, getString, getJSONArray or
        // getLong throws JSONException, which marks FAILED below. Missing optional keys become
        // null.
        Playlist read = new Playlist(json.getString("id"), json.optString("title", null));
        read.artist = json.optString("artist", null);
        read.artwork = json.optString("artwork", null);
        read.album = json.optString("album", null);
        read.genre = json.optString("genre", null);
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
          JSONObject track = tracks.getJSONObject(i);
          read.tracks.add(new AudioItem(track.optString("path", null), track.optString("title", null),
              track.optString("description", null), track.optString("type", null)));
        }
        // The loader's own fields change only after the whole object has parsed, so a failed parse
        // leaves them as they were.
        timestamp = json.getLong("timestamp");
        playlist = read;
        // finish turns RUNNING into DONE but keeps a CANCELLED state set in the meantime.
        finish();
      }
      catch (JSONException ex) {
        state = FileState.FAILED;
        throw new IOException("Not a playlist file: " + filename, ex);
      }
      catch (IOException ex) {
        state = FileState.FAILED;
        throw ex;
      }
    }

    Playlist toPlaylist(Context context) {
      return playlist;
    }

    /** Writes the playlist with the time of writing as its timestamp. */
    void write(Context context, String filename) throws IOException {
      start();
      try {
        timestamp = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        json.put("timestamp", timestamp);
        json.put("id", playlist.id);
        json.putOpt("title", playlist.title);
        json.putOpt("artist", playlist.artist);
        json.putOpt("artwork", playlist.artwork);
        json.putOpt("album", playlist.album);
        json.putOpt("genre", playlist.genre);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.tracks) {
          JSONObject track = new JSONObject();
          // putOpt skips null values, so a null field is stored without its key, and read's
          // optString fallback brings it back as null.
          track.putOpt("path", item.path);
          track.putOpt("title", item.title);
          track.putOpt("description", item.description);
          track.putOpt("type", item.type);
          tracks.put(track);
        }
        json.put("tracks", tracks);
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        finish();
      }
      catch (JSONException ex) {
        state = FileState.FAILED;
        throw new IOException(ex);
      }
      catch (IOException ex) {
        state = FileState.FAILED;
        throw ex;
      }
    }

    /** Returns false when the loader was cancelled before it started. */
    private synchronized boolean start() {
      // A cancelled loader stays cancelled; any other state, even DONE or FAILED from an earlier
      // run, becomes RUNNING.
      if (isCancelled()) {
        return false;
      }
      state = FileState.RUNNING;
      return true;
    }

    private synchronized void finish() {
      if (isRunning()) {
        state = FileState.DONE;
      }
    }
  }

  static class PlaylistExpander {
    private final String id;
    private final String title;
    String artist;
    String artwork;
    String album;
    String genre;
    /**
     * Empty by default, so build without setTracks gives no tracks and never indexes the three
     * null arrays.
     */
    private String[] files = new String[0];
    private String[] titles;
    private String[] descriptions;
    private String[] trackTypes;
    private volatile PlaylistLoader.FileState state = PlaylistLoader.FileState.PENDING;

    PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    /** The four arrays are parallel: entry i of each describes track i. */
    PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
      // The arrays are kept, not copied. titles, descriptions and trackTypes need at least
      // files.length entries or build throws ArrayIndexOutOfBoundsException.
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = trackTypes;
      return this;
    }

    /** Returns null when cancelled. */
    Playlist build() {
      // The check and the move to RUNNING share cancel's lock, so a cancel lands wholly before,
      // giving null, or after, where a later check sees it.
      synchronized (this) {
        if (isCancelled()) {
          return null;
        }
        state = PlaylistLoader.FileState.RUNNING;
      }
      Playlist playlist = new Playlist(id, title);
      playlist.artist = artist;
      playlist.artwork = artwork;
      playlist.album = album;
      playlist.genre = genre;
      // Example: three files give three AudioItems, item i built from entry i of each array; a
      // cancel between tracks drops the partial list.
      for (int i = 0; i < files.length; i++) {
        if (isCancelled()) {
          return null;
        }
        playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
      }
      // A final check under the lock lets a cancel that arrives after the loop still make build
      // return null.
      synchronized (this) {
        if (isCancelled()) {
          return null;
        }
        state = PlaylistLoader.FileState.DONE;
      }
      return playlist;
    }

    synchronized void cancel() {
      state = PlaylistLoader.FileState.CANCELLED;
    }

    boolean isCancelled() {
      return state == PlaylistLoader.FileState.CANCELLED;
    }

    boolean isPending() {
      return state == PlaylistLoader.FileState.PENDING;
    }

    boolean isRunning() {
      return state == PlaylistLoader.FileState.RUNNING;
    }
  }
}
