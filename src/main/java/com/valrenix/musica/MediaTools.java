package com.valrenix.musica;

import android.media.MediaMetadataRetriever;

import java.io.File;

/**
 * Reads a file's tags with Android's MediaMetadataRetriever on a worker thread.
 */
final class MediaTools {
  /** The file is not there. */
  static final int ERROR_NOT_FOUND = -3;
  /** The file could not be read. */
  static final int ERROR_UNREADABLE = -1;

  /**
   * Both answers come on the worker thread, so a listener that touches views has to post back to
   * the main thread itself.
   */
  interface Listener {
    /** Called on the worker thread. */
    void onTrackInfo(TrackInfo2 trackInfo);

    /** Called on the worker thread. */
    void onError(String message, int code);
  }

  private MediaTools() {
  }

  /** Answers the listener on a new thread, then runs whenDone on that thread. */
  static Thread readTrackInfo(final String path, final Listener listener, final Runnable whenDone) {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        // whenDone runs only after the listener has been answered, on the same worker thread.
        readTrackInfo(path, listener);
        whenDone.run();
      }
    }, "MediaTools");
    thread.start();
    return thread;
  }

  static void readTrackInfo(String path, Listener listener) {
    // A null path, a missing file and a directory all answer ERROR_NOT_FOUND without creating a
    // retriever.
    if (path == null || !new File(path).isFile()) {
      listener.onError("No such file: " + path, ERROR_NOT_FOUND);
      return;
    }
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(path);
      // extractMetadata gives null for a tag the file lacks, and that null is passed on as it is.
      listener.onTrackInfo(new TrackInfo2(
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
          retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)));
    }
    catch (RuntimeException ex) {
      // getMessage may be null; String.valueOf turns that into the text "null", so onError always
      // gets a string.
      listener.onError(String.valueOf(ex.getMessage()), ERROR_UNREADABLE);
    }
    finally {
      // Release runs after either answer. An exception it throws is dropped so that it can't
      // escape the worker thread.
      try {
        retriever.release();
      }
      catch (Exception ex) {
        // nothing left to free
      }
    }
  }
}
