package net.raldetix.quranmp3;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks, so that one field can hold and cancel whichever one is
 * running. Results are delivered from onPostExecute only, so a cancelled task reports nothing.
 */
abstract class LoaderTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
