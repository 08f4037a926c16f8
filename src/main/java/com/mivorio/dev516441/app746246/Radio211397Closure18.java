package com.mivorio.dev516441.app746246;

import android.widget.Toast;

final class Radio211397Closure18 implements Runnable {
	final Radio211397 radio;

	Radio211397Closure18(Radio211397 radio211397) {
		radio = radio211397;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
