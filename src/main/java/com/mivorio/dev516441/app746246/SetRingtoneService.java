package com.mivorio.dev516441.app746246;

import android.app.IntentService;
import android.content.Intent;

/**
 * Sets a track as ringtone, notification or alarm sound. Only the class the screens name for now
 * (the screens hide its menu items); its body comes with the SetRingtoneService issue.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
