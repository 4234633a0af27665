/*
 * Gives picker activities a toolbar that becomes the support action bar whenever a layout is set.
 * It routes options-menu creation through an overridable hook and keeps the created menu for later
 * lookup.
 */
package com.galvolix.mediapicker.view.activity;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvolix.mediapicker.R;

public class MPickToolBarActivity extends AppCompatActivity {

    Toolbar mToolbar;
    private Menu mOptionsMenu;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout passed here must contain a Toolbar with this id; otherwise mToolbar is null
        // and setCustomActionBar fails on it.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setCustomActionBar();
    }

    private void setCustomActionBar() {
        mToolbar.setTitle(getString(R.string.mpick_title));
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
    }


    public void setTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean b =  onCreateOpMenu(menu);
        mOptionsMenu = menu;
        return b;
    }

    public Menu getOptionsMenu() {
        return mOptionsMenu;
    }

    /**
     * Returning false by default means no menu is shown unless a subclass overrides this hook.
     */
    public boolean onCreateOpMenu(Menu menu) {
        return false;
    }

}
