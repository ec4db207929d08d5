package com.valrenix.musica;

/**
 * Routes a track load result back to the outer activity.
 */
final class Audioplayer_1582646533_811c5e1ea8$16 implements ItemLoader.TrackListener {
    final Audioplayer_1582646533_811c5e1ea8 outer;
    final AudioItem item;

    Audioplayer_1582646533_811c5e1ea8$16(
            Audioplayer_1582646533_811c5e1ea8 o, AudioItem i) {
        outer = o;
        item = i;
    }
    @Override
    public final void onLoaded(final LoadedItem loadedItem) {
        Audioplayer_1582646533_811c5e1ea8.access$3300(outer, item, loadedItem);
    }
    @Override
    public final void onError(final String error, final int code){
        // Only error codes -3 and -1 are kept as lastError; any other code is dropped silently.
        if (code == -3 || code == -1) {
            outer.lastError = error;
        }
    }
}
