package com.mivorio.dev381207.app648057;

import android.os.AsyncTask;

/**
 * Base of the background tasks behind the track info dialog: {@link MetadataTask},
 * {@link AssetInfoTask} and {@link RemoteMetadataTask}. A task takes one parameter (a stream URI,
 * a URL or an AssetFileDescriptor) and gives its result to its listener on the UI thread; a
 * cancelled task gives nothing.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
