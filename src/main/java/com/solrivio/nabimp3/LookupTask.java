package com.solrivio.nabimp3;

import android.os.AsyncTask;

/**
 * A background lookup for the track info dialog. Audio188944 keeps the running one so that
 * cancelling the progress dialog can cancel it. Each lookup reports to its listener from
 * onPostExecute, on the main thread, which a cancelled lookup never reaches.
 */
abstract class LookupTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
