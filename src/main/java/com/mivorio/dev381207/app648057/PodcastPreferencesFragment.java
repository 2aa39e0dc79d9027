package com.mivorio.dev381207.app648057;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the podcast preferences and listens for changes to stored values while resumed.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
  implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public final void a() {
    if (this.a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    PreferenceScreen screen = this.a_4.a(d_3, getPreferenceScreen());
    final PreferenceManager manager = this.a_4;
    boolean changed;

    // swap in the new preference screen
    if (screen != manager.c) {
      if (manager.c != null) {
        manager.c.l();
      }
      manager.c = screen;
      changed = true;
    } else {
      changed = false;
    }
    if (changed && screen != null) {
      b = true;
      if (c && !e.hasMessages(1)) {
        e.obtainMessage(1).sendToTarget();
      }
    }

    // Looked up after the screen is installed. The cast requires DEFAULT_PLAY_MODE to be a
    // ListPreference.
    playModePreference = (ListPreference) getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();

    // Paired with registration in onResume, so changes are handled only while the fragment is in
    // the foreground.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (prefs != null) {
      prefs.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Runs before the listener is registered, which catches up on changes made while paused.
    playModePreference.a((CharSequence) playModePreference.f().toString());
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

    if (prefs != null) {
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys with no preference on this screen give null, which fails the instanceof check, so they
    // are ignored like non-list preferences.
    Preference pref = findPreference(key);

    if (pref instanceof ListPreference) {
      final ListPreference listPref = (ListPreference) pref;
      pref.a(listPref.f());
    }
  }
}
