package com.valrenix.musica;

/**
 * What MediaTools reads from a file's tags.
 */
class TrackInfo2 extends TrackInfo {
  /**
   * Null when the file has no title tag.
   */
  final String title;

  TrackInfo2(String title, String artist, String album, String genre) {
    super(artist, album, genre);
    this.title = title;
  }
}
