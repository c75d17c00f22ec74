/*
 * Turns on the action bar's up arrow every time a layout resource is set, when the theme supplies
 * an action bar.
 */
package pl.brimeza;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the station screen. The action bar is first touched here, once the layout is set, so it
 * is built with the theme that the screen chose in onCreate.
 */
public class SuperActiviy extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        ActionBar actionBar = getSupportActionBar();
        // Themes without an action bar return null here, and the arrow is then skipped.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
