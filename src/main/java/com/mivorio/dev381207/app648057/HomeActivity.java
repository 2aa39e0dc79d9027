/*
 * Builds the home list from a string-array resource of class names. Each name that loads and is an
 * Activity subclass adds its class to screens and its title to a parallel list, so both lists
 * share indexes. A tap starts the Activity at the tapped position. Subclasses can override
 * getPodcastClassNames to supply another set.
 */
package com.mivorio.dev381207.app648057;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher and the podcast screens' parent: lists the podcasts by title and opens the chosen
 * podcast's list screen. Class names that don't load are left out.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Parallel to the adapter's titles: index i is the screen for row i, which onItemClick relies
     * on.
     */
    private final List<Class<?>> screens = new ArrayList<Class<?>>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        List<String> titles = new ArrayList<String>();
        for (String name : getPodcastClassNames()) {
            try {
                Class<?> c = Class.forName(name);
                // Classes that are not Activities are skipped for both lists, keeping the two the
                // same length.
                if (Activity.class.isAssignableFrom(c)) {
                    screens.add(c);
                    titles.add(ActivityIdResolver.getActivityName(this, ActivityIdResolver.resolve(this, name)));
                }
            } catch (ClassNotFoundException e) {
                // A podcast whose screen is not in the build.
            }
        }
        ListView list = (ListView) findViewById(android.R.id.list);
        // Shown in place of the list when no class name loaded.
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    /** The class names of the podcasts' list screens. */
    protected String[] getPodcastClassNames()
    {
        return getResources().getStringArray(R.array.home_podcast_classes);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes screens directly, which is valid because screens and the adapter's
        // titles were filled in step in onCreate.
        startActivity(new Intent(this, screens.get(position)));
    }
}
