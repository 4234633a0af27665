/*
 * Base activity that, on each setContentView, looks up R.id.toolbar, titles it with the app name
 * and installs it as the action bar. Options menu creation is final here: subclasses add items
 * through onCreateOpMenu, and the menu passed in is kept for getOptionsMenu.
 */
package com.galvolix.videotogif.activity;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvolix.videotogif.R;

public class ToolBarActivity extends AppCompatActivity {

    Toolbar mToolbar;
    private Menu mOptionsMenu;

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

        mToolbar = findViewById(R.id.toolbar);

        setCustomActionBar();
    }

    private void setCustomActionBar() {
        mToolbar.setTitle(getString(R.string.app_name));
        mToolbar.setContentInsetStartWithNavigation(0);

        setSupportActionBar(mToolbar);
    }

    public void setTitle(String title) {
        // mToolbar is null until setContentView runs, so calls made before that do nothing.
        if (null != mToolbar) {
            mToolbar.setTitle(title);
        }
    }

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
     * Inflate OptionsMenu
     */
    public boolean onCreateOpMenu(Menu menu) {
        // Returning false by default means no options menu shows unless a subclass overrides this.
        return false;
    }

}
