package com.valrenix.musica;

/**
 * One track of a playlist, as listed by the player screen.
 */
class AudioItem {
  /**
   * showTrackInfo treats a null path, or one that is not a file, as no file.
   */
  final String path;
  final String title;
  final String description;
  final String type;

  AudioItem(String path, String title, String description, String type) {
    this.path = path;
    this.title = title;
    this.description = description;
    this.type = type;
  }
}
