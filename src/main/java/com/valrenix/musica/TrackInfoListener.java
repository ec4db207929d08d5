/*
 * Receives a track's TrackInfo through its single callback.
 */
package com.valrenix.musica;

interface TrackInfoListener {
  void onTrackInfo(TrackInfo trackInfo);
}
