/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev516441.app746246;

import android.widget.Toast;

final class Radio211401TrackInfoError
	implements Runnable
{

	final Radio211401 activity;

	Radio211401TrackInfoError(Radio211401 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
