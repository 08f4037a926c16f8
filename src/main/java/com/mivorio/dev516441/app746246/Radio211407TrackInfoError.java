/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev516441.app746246;

import android.widget.Toast;

final class Radio211407TrackInfoError implements Runnable
{
    final Radio211407 radio;

    Radio211407TrackInfoError(Radio211407 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
