package com.valrenix.musica;

/**
 * The player side of the playlists: it keeps the playlist that PlaylistManagerService hands it.
 */
final class AudioService {
  /**
   * Volatile, so a playlist set on one thread is seen whole on another.
   */
  static volatile Playlist playlist;

  private AudioService() {
  }

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
