package com.mivorio.dev546104.app965903;

import android.os.AsyncTask;

/** A track-info lookup that runs in the background and may be cancelled. */
public abstract class InfoTask<P, R> extends AsyncTask<P, Void, R> {
}
