/*
 * Listens to MediaTools for one player and one audio item, passing track info to
 * Audioplayer.handleTrackInfo and storing some error messages on the player according to their
 * code.
 */
package com.valrenix.musica;

final class Audioplayer_1582646769_95fc3e5f74$16 implements MediaTools.Listener {

    final Audioplayer this$0;
    final AudioItem item;

    Audioplayer_1582646769_95fc3e5f74$16(Audioplayer audioplayer, AudioItem audioitem)
    {
        this$0 = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo)
    {
        Audioplayer.handleTrackInfo(this$0, item, trackInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only status codes -3 and -1 replace errorMessage. Every other code is ignored.
        if(code == MediaTools.ERROR_NOT_FOUND || code == MediaTools.ERROR_UNREADABLE)
            this$0.errorMessage = message;
    }
}
