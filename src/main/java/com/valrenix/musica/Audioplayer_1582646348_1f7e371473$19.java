package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582646348_1f7e371473$19
  implements Runnable
{
  final Audioplayer outer;

  Audioplayer_1582646348_1f7e371473$19(Audioplayer paramAudioplayer_1582646348_1f7e371473)
  {
    this.outer = paramAudioplayer_1582646348_1f7e371473;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
