package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582646769_95fc3e5f74$19
    implements Runnable
{

    final Audioplayer this$0;

    Audioplayer_1582646769_95fc3e5f74$19(Audioplayer audioplayer)
    {
        this$0 = audioplayer;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
