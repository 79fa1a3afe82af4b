package com.garvalix.maktaba.sawtiya;

import android.os.AsyncTask;

/**
 * A track-info lookup. Its listener is called in onPostExecute on the UI thread, and not after
 * cancel.
 */
abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
