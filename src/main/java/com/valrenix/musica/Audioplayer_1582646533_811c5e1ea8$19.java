/*
 * Removes dialog 3 from the Audioplayer and shows a long toast that track info is unavailable.
 * Toast needs a Looper thread.
 */
package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582646533_811c5e1ea8$19 implements Runnable {
    final Audioplayer outer;
    
    Audioplayer_1582646533_811c5e1ea8$19(
            Audioplayer o) {
        outer = o;
    }
    @Override
    public final void run(){
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
