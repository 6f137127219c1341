package com.bradator.badbunnynewsongs;

import android.os.AsyncTask;

/**
 * A background lookup for the track info dialog. Audio266829 keeps the running one in infoTask so
 * that cancelling the progress dialog stops it with cancel(true); a cancelled loader never reports
 * its result.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
