/*
 * Posted runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev516441.app746246;

import android.widget.Toast;

final class Radio211398TrackInfoError implements Runnable {
	
	final Radio211398 radio;

	Radio211398TrackInfoError(Radio211398 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
