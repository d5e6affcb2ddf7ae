package com.solrivio.nabimp3;

import android.os.AsyncTask;

/**
 * A background lookup whose result goes to an ActionListener. Audio188944 keeps the running one
 * so that cancelling the progress dialog can cancel it; a cancelled lookup reports nothing.
 */
abstract class LookupTask<Params> extends AsyncTask<Params, Void, Object> {
    private final ActionListener listener;

    LookupTask(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.onActionComplete(result);
        }
    }
}
