/*
 * Base activity that, after each setContentView, finds the layout's toolbar, gives it the app
 * title and installs it as the support action bar. setTitle calls write straight to that toolbar
 * and are dropped before a layout is set. Menu creation is final and delegates to onCreateOpMenu,
 * keeping the menu for getOptionsMenu.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvolix.fmpegmediaconverter.R;

public class FMCToolBarActivity extends AppCompatActivity {

    Toolbar mToolbar;
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The layout must contain a toolbar with this id, because setCustomActionBar uses it
        // without a null check.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setCustomActionBar();
    }

    private void setCustomActionBar() {
        mToolbar.setTitle(getString(R.string.fmc_title));
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
    }

    /**
     * An overload taking String, separate from Activity.setTitle(CharSequence); the int form
     * routes here.
     */
    public void setTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    @Override
    public void setTitle(int resid) {
        setTitle(getString(resid));
    }



    private Menu mOptionsMenu;

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean result = onCreateOpMenu(menu);

        mOptionsMenu = menu;

        return result;
    }

    public Menu getOptionsMenu() {
        return mOptionsMenu;
    }

    /**
     * Subclasses override this; returning false means no menu is shown.
     */
    public boolean onCreateOpMenu(Menu menu) { return false; }
}
