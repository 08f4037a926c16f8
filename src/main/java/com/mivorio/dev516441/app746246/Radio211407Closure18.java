package com.mivorio.dev516441.app746246;

import android.widget.Toast;

final class Radio211407Closure18 implements Runnable
{
    final Radio211407 radio;

    Radio211407Closure18(Radio211407 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
