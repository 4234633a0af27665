/*
 * Activity base class: whenever a layout is set, it finds that layout's toolbar, gives it the
 * default title and makes it the support action bar. Subclasses build their menu through
 * onCreateOpMenu, and the created menu can be read back later through getOptionsMenu.
 */
package com.galvolix.videotrimmer;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class VidTrimToolBarActivity extends AppCompatActivity
{

    Toolbar mToolbar;

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);

        // Every layout passed in must contain a view with id toolbar, because setCustomActionBar
        // dereferences it without a null check.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setCustomActionBar();
    }

    private void setCustomActionBar()
    {
        mToolbar.setTitle(getString(R.string.vtrim_title));
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
    }

    public void setTitle(String title)
    {
        if(mToolbar != null)
            mToolbar.setTitle(title);
    }

    @Override
    final public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result = onCreateOpMenu(menu);
        // The menu is stored only after the subclass hook runs, so getOptionsMenu returns null
        // until the system has created the options menu.
        mOptionsMenu = menu;
        return result;
    }

    public boolean onCreateOpMenu(Menu options)
    {
        return  false;
    }

    private Menu mOptionsMenu;

    public Menu getOptionsMenu()
    {
        return mOptionsMenu;
    }
}
