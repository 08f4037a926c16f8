/*
 * Broadcast receiver whose onReceive is empty, so every delivered intent is ignored.
 */
package com.mivorio.dev516441.app746246;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
