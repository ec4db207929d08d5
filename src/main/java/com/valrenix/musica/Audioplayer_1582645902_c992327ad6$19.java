package com.valrenix.musica;

import android.widget.Toast;

final class Audioplayer_1582645902_c992327ad6$19 implements Runnable {

	final Audioplayer owner;

	Audioplayer_1582645902_c992327ad6$19(
			Audioplayer activity) {
		super();
		owner = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the Toast so it does not linger after the failure.
		owner.removeDialog(3);
		Toast
				.makeText(owner,
						com.valrenix.musica.R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
