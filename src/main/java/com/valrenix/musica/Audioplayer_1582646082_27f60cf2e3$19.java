/*
 * Closes dialog 3 and tells the user, with a long toast, that track info could not be obtained.
 */
package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582646082_27f60cf2e3$19 implements Runnable {

    final Audioplayer this$0;

    Audioplayer_1582646082_27f60cf2e3$19(Audioplayer audioplayer) {
        super();
        this.this$0 = audioplayer;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
