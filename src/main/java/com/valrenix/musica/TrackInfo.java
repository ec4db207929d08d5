package com.valrenix.musica;

/**
 * The track details that the track-info dialog shows besides the playlist's own.
 */
class TrackInfo {
  /**
   * Any field may be null; MediaTools passes a missing tag on as null.
   */
  final String artist;
  final String album;
  final String genre;

  TrackInfo(String artist, String album, String genre) {
    this.artist = artist;
    this.album = album;
    this.genre = genre;
  }
}
