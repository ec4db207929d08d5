/*
 * Lists the shared playlist's tracks in a grid and shows a tapped track's tags in a dialog.
 * onCreate registers playlistReceiver for the PlaylistManagerService broadcasts and then starts
 * the load. A not-loaded reply installs a new empty shared playlist and starts an expand, whose
 * EXPANDED broadcast lists the tracks. For a track with a file, showTrackInfo shows progress
 * dialog 3 while MediaTools reads the tags, and handleTrackInfo passes the result to the main
 * thread. Static helpers edit the info fields and dialog 2, which onCreateDialog builds from
 * infoText.
 */
package com.valrenix.musica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the shared playlist's tracks and shows a track's info when it is
 * tapped.
 */
public class Audioplayer extends Activity {
  /**
   * The same name is given to both the load intent and the expand intent.
   */
  static final String PLAYLIST_FILENAME = "playlist.json";
  private static final int DEFAULT_COLUMNS = 2;

  /**
   * Cleared before each tag read and checked when the read's final callback runs.
   */
  String errorMessage;
  String infoTitle = "";
  String infoArtist = "";
  String infoAlbum = "";
  String infoGenre = "";
  String infoComment = "";
  String infoPath = "";
  boolean trackInfoShown;
  private String infoText = "";

  private final List<AudioItem> items = new ArrayList<>();
  private RecyclerView.Adapter<TrackHolder> adapter;
  private LocalBroadcastManager broadcastManager;

  /** Lists the tracks once the playlist is loaded or expanded; expands and saves it when there is no file yet. */
  private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only three actions are registered, so the else branch covers both LOADED and EXPANDED.
      if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
        // The empty playlist is made shared before the expand is started.
        PlaylistManagerService.setSharedPlaylist(new Playlist(getPackageName(), getString(R.string.app_name)));
        startService(PlaylistManagerService.createExpandIntent(Audioplayer.this, PLAYLIST_FILENAME,
            R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
            R.array.playlist_track_types, true));
      }
      else {
        // getSharedPlaylist may give null, which showPlaylist treats as an empty list.
        showPlaylist(PlaylistManagerService.getSharedPlaylist());
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audioplayer);
    RecyclerView tracks = findViewById(R.id.tracks);
    tracks.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
    adapter = new RecyclerView.Adapter<TrackHolder>() {
      @Override
      public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(parent.getContext())
            .inflate(android.R.layout.simple_list_item_1, parent, false));
      }

      @Override
      public void onBindViewHolder(TrackHolder holder, int position) {
        holder.bind(items.get(position));
      }

      @Override
      public int getItemCount() {
        return items.size();
      }
    };
    tracks.setAdapter(adapter);

    String prefix = PlaylistManagerService.getActionPrefix();
    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
    filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
    filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    // Registering before startService below means a quick reply is not missed.
    broadcastManager.registerReceiver(playlistReceiver, filter);
    startService(PlaylistManagerService.createLoadIntent(this, PLAYLIST_FILENAME));
  }

  @Override
  protected void onDestroy() {
    broadcastManager.unregisterReceiver(playlistReceiver);
    super.onDestroy();
  }

  private void showPlaylist(Playlist playlist) {
    // Clearing first makes a later EXPANDED after LOADED replace the list rather than append to
    // it.
    items.clear();
    if (playlist != null) {
      items.addAll(playlist.tracks);
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * A track with no file shows what the playlist knows; otherwise MediaTools reads its tags while
   * dialog 3 shows, and a failure ends in a toast.
   */
  void showTrackInfo(AudioItem item) {
    // A null path, or one that is not a regular file such as a URL or a missing file, gets no tag
    // read and no progress dialog.
    if (item.path == null || !new File(item.path).isFile()) {
      runOnUiThread(new Audioplayer$18(this, item));
      return;
    }
    // Without this reset, an error from an earlier read would be reported again.
    errorMessage = null;
    showDialog(3);
    // The last runnable runs after the read and may be off the main thread, so its UI work is
    // posted with runOnUiThread.
    MediaTools.readTrackInfo(item.path, new Audioplayer$16(this, item), new Runnable() {
      @Override
      public void run() {
        if (errorMessage != null) {
          runOnUiThread(new Audioplayer$19(Audioplayer.this));
        }
      }
    });
  }

  /** Hands the tags read on the worker thread to the main thread. */
  static void handleTrackInfo(final Audioplayer audioplayer, final AudioItem item, final TrackInfo2 trackInfo) {
    // Called from the reading thread, so the result is handled on the main thread.
    audioplayer.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new Audioplayer$17(audioplayer, item).onTrackInfo(trackInfo);
      }
    });
  }

  /** Updates the info text from the info fields. */
  static void updateInfoText(Audioplayer audioplayer) {
    // The format string takes six values in this order: title, artist, album, genre, comment,
    // path.
    audioplayer.infoText = audioplayer.getString(R.string.track_info_text, audioplayer.infoTitle,
        audioplayer.infoArtist, audioplayer.infoAlbum, audioplayer.infoGenre, audioplayer.infoComment,
        audioplayer.infoPath);
  }

  /** Clears the old track info. */
  static void clearTrackInfo(Audioplayer audioplayer) {
    audioplayer.infoTitle = "";
    audioplayer.infoArtist = "";
    audioplayer.infoAlbum = "";
    audioplayer.infoGenre = "";
    audioplayer.infoComment = "";
    audioplayer.infoPath = "";
    audioplayer.infoText = "";
    audioplayer.trackInfoShown = false;
  }

  /** Resets the dialog state, so dialog 2 is built anew from the current info text. */
  static void resetTrackInfoDialog(Audioplayer audioplayer) {
    // showDialog reuses a dialog once built, with its old message; removing it makes the next
    // showDialog(2) call onCreateDialog again.
    audioplayer.removeDialog(2);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // This runs only when the id has no built dialog, so the message is the infoText of that
    // moment.
    if (id == 2) {
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info)
          .setMessage(infoText)
          .setPositiveButton(android.R.string.ok, null)
          .create();
    }
    if (id == 3) {
      ProgressDialog progress = new ProgressDialog(this);
      progress.setIndeterminate(true);
      progress.setMessage(getString(R.string.reading_track_info));
      return progress;
    }
    // Other ids go to the Activity default.
    return super.onCreateDialog(id);
  }

  private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * Holders are reused, so this is the item of the latest bind and is what a click reports.
     */
    private AudioItem item;

    TrackHolder(View view) {
      super(view);
      view.setOnClickListener(this);
    }

    void bind(AudioItem item) {
      this.item = item;
      ((TextView) itemView).setText(item.title);
    }

    @Override
    public void onClick(View view) {
      showTrackInfo(item);
    }
  }
}
