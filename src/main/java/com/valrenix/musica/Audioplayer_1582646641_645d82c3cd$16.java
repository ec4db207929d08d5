/*
 * Callback for a MediaTools lookup on one AudioItem. Track info goes to
 * Audioplayer.handleTrackInfo together with that item, and the error message is stored on the
 * player only for two specific error codes.
 */
package com.valrenix.musica;

final class Audioplayer_1582646641_645d82c3cd$16 implements MediaTools.Listener {
    final Audioplayer this$0;

    /**
     * The item the lookup was started for, kept so the result can be matched to it.
     */
    final AudioItem item;

    Audioplayer_1582646641_645d82c3cd$16(final Audioplayer this$0, final AudioItem item) {
	this.this$0 = this$0;
	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
	Audioplayer.handleTrackInfo(this.this$0, this.item, trackInfo);
    }

    @Override
    public final void onError(String message, int code) {
	// Only codes -3 and -1 record the error message; other codes are ignored.
	if (code == MediaTools.ERROR_NOT_FOUND || code == MediaTools.ERROR_UNREADABLE) {
	    this.this$0.errorMessage = message;
	}
    }
}
