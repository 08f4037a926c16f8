package com.mivorio.dev516441.app746246;

import android.widget.Toast;

final class Radio211404Closure18 implements Runnable {
    final Radio211404 radio;

    Radio211404Closure18(Radio211404 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
