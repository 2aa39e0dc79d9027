/*
 * Shows the app's settings screen. The activity inflates its layout, places a
 * PodcastPreferencesFragment in the podcast_pref_content container, and uses the toolbar as an
 * action bar whose up button closes the screen. getDefaultPlayMode lets other code read the chosen
 * play mode without opening this screen.
 */
package com.mivorio.dev381207.app648057;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
  protected Toolbar toolbar;

  /**
   * Reads the DEFAULT_PLAY_MODE key, which the fragment's ListPreference writes to the default
   * preferences, and falls back to STREAM when nothing is stored. The stored text must be a
   * PlayerType name for valueOf to accept it.
   */
  public static PlayerType getDefaultPlayMode(Context context) {
    PlayerType result = PlayerType.STREAM;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    if (prefs != null) {
      result = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE",
          PlayerType.STREAM.name()));
    }
    return result;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_preferences_layout);
    getSupportFragmentManager().beginTransaction().replace(
        R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();
    // The toolbar becomes the action bar only when the layout contains one. Without it, the
    // settings below apply to whatever action bar the theme provides, if any.
    toolbar = (Toolbar) findViewById(R.id.toolbar);

    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    final ActionBar actionBar = getSupportActionBar();

    if (actionBar != null) {
      actionBar.setDisplayShowHomeEnabled(true);
      actionBar.setDisplayUseLogoEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up finishes the activity rather than opening a parent screen, which returns the user to
    // whatever screen started it.
    if (item.getItemId() == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStop() {
    super.onStop();
    AdLoader.onActivityStop(this);
  }

}
