/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast on the player.
 */
package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582646348_1f7e371473$19
  implements Runnable
{
  final Audioplayer outer;

  Audioplayer_1582646348_1f7e371473$19(Audioplayer outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
