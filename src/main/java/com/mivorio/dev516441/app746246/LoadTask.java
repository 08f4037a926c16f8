package com.mivorio.dev516441.app746246;

import android.os.AsyncTask;

/**
 * The common base of the track info lookups (RemoteInfoTask, AssetTrackInfoTask, ArtworkTask):
 * a screen holds the one that runs behind its "getting track info" progress dialog and cancels
 * it when that dialog is cancelled. Results go to the task's listener on the main thread.
 */
abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
