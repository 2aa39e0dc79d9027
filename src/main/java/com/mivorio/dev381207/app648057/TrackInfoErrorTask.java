package com.mivorio.dev381207.app648057;

import android.widget.Toast;

/**
 * Task that runs on the UI thread to show error retrieving or displaying track
 * information.
 */
final class TrackInfoErrorTask implements Runnable {
	private final Podcast24291 owner;

	/**
	 * Creates an instance of this task for the given activity.
	 */
	TrackInfoErrorTask(final Podcast24291 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// The dialog is removed first so it does not stay open behind the toast.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
