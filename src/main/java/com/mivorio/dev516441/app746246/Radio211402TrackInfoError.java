/*
 * Runnable that removes Radio211402's dialog 3 and shows a long toast reporting that the track
 * info could not be fetched.
 */
package com.mivorio.dev516441.app746246;

import android.widget.Toast;

final class Radio211402TrackInfoError
        implements Runnable {
    final Radio211402 owner;

    Radio211402TrackInfoError(Radio211402 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
