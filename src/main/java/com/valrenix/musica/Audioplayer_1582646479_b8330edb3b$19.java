/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast on the activity.
 */
package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582646479_b8330edb3b$19 implements Runnable {
    final Audioplayer activity;

    Audioplayer_1582646479_b8330edb3b$19(Audioplayer activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
