package com.mivorio.dev516441.app746246;

import android.widget.Toast;

final class Radio211402$18
        implements Runnable {
    final Radio211402 owner;

    Radio211402$18(Radio211402 paramRadio211402) {
        owner = paramRadio211402;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
