package com.valrenix.musica;

/**
 * Routes a track load result back to the outer activity.
 */
final class Audioplayer_1582646533_811c5e1ea8$16 implements MediaTools.Listener {
    final Audioplayer outer;
    final AudioItem item;

    Audioplayer_1582646533_811c5e1ea8$16(
            Audioplayer o, AudioItem i) {
        outer = o;
        item = i;
    }
    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        Audioplayer.handleTrackInfo(outer, item, trackInfo);
    }
    @Override
    public final void onError(final String message, final int code){
        // Only error codes -3 and -1 are kept as errorMessage; any other code is dropped silently.
        if (code == MediaTools.ERROR_NOT_FOUND || code == MediaTools.ERROR_UNREADABLE) {
            outer.errorMessage = message;
        }
    }
}
