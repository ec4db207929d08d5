package com.valrenix.musica;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a long Toast. It does not call clearTrackInfo and does
 * not open dialog 2.
 */
final class Audioplayer_1582646260_825c9060a6$19
        implements Runnable
        {

        final Audioplayer
            this$0;

        Audioplayer_1582646260_825c9060a6$19(Audioplayer this$0)
            {

            super();

            this.this$0 =
                this$0;

        }

        @Override
        public final void run() {

            this$0.removeDialog(3);

            Toast.makeText(
                this$0,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
                )
                .show();

        }

        }
