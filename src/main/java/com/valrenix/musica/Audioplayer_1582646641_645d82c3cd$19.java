/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582646641_645d82c3cd$19 implements Runnable {
	final Audioplayer this$0;

	Audioplayer_1582646641_645d82c3cd$19(final Audioplayer this$0) {
            this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
