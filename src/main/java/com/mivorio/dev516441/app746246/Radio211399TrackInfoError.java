/*
 * Posted runnable that closes the GET_TRACK_INFO dialog and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev516441.app746246;

import android.widget.Toast;

final class Radio211399TrackInfoError implements Runnable
{
	final Radio211399 radio;

	Radio211399TrackInfoError(Radio211399 radio) { this.radio = radio; }

	@Override
	public final void run()
	{
		radio.removeDialog(Radio211399.GET_TRACK_INFO);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
