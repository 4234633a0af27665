/*
 * Activity base that, each time a layout is set, takes the toolbar from it, gives it the app title
 * and installs it as the support action bar, and keeps the options menu that subclasses build.
 */
package com.galvolix.audiovideoconfig;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class AVCToolBarActivity extends AppCompatActivity {

    Toolbar mToolbar;
    private Menu mOptionsMenu;

    @Override
    public void setContentView(final int layoutResID) {
        super.setContentView(layoutResID);
        // The layout must contain R.id.toolbar; otherwise findViewById returns null and
        // setCustomActionBar throws a NullPointerException.
        mToolbar = findViewById(R.id.toolbar);
        setCustomActionBar();
    }

    private void setCustomActionBar() {

        mToolbar.setTitle(getString(R.string.avc_title));

        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
    }

    /**
     * Does nothing until a layout has been set.
     */
    public void setTitle(final String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // Subclasses build the menu through onCreateOpMenu; getOptionsMenu returns null until this
        // first runs.
        final boolean result = onCreateOpMenu(menu);
        mOptionsMenu = menu;
        return result;
    }

    public boolean onCreateOpMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public Menu getOptionsMenu() {
        return mOptionsMenu;
    }

}
