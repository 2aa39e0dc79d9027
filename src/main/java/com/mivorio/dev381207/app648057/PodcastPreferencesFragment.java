/*
 * Builds the settings list from the podcast_preferences XML and keeps each list preference's
 * summary showing its chosen entry. The play-mode summary is set on resume. While the fragment is
 * resumed, it listens to the default shared preferences, so a changed list value updates its own
 * summary at once. The listener is removed again on pause.
 */
package com.mivorio.dev381207.app648057;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Inflation needs the preference manager that the base class creates during its own onCreate.
    if (getPreferenceManager() == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    PreferenceScreen screen = getPreferenceManager().inflateFromResource(
        getPreferenceManager().getContext(), R.xml.podcast_preferences, getPreferenceScreen());

    // swap in the new preference screen
    setPreferenceScreen(screen);

    // Kept so onResume can show the current play mode without looking the preference up again.
    playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The listener only sees later changes, so the current choice is written into the summary each
    // time the screen returns.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    Preference pref = findPreference(key);

    // Only list preferences get a summary update; other keys that change are ignored.
    if (pref instanceof ListPreference) {
      final ListPreference listPref = (ListPreference) pref;
      pref.setSummary(listPref.getEntry());
    }
  }
}
