/*
 * Wraps a screen's layout in a navigation drawer when the screen reports the main item, and leaves
 * other screens' layouts as they are. setContentView inflates the drawer frame, puts the subclass
 * layout into its content area, then calls populateNavDrawer. Its addNavDrawerItem calls build one
 * row per item from the static title and icon arrays. A tapped row closes the drawer and passes
 * its id to goToNavDrawerItem, and the home button toggles the drawer. mDrawerLayout stays null on
 * other screens, and onOptionsItemSelected uses that null to tell them apart.
 */
package com.soltelix.mtpc.passenger.ui;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltelix.mtpc.passenger.R;

/**
 * Base of the screens. The main screen gets a navigation drawer around its content; the items are
 * the subclass's (populateNavDrawer), their titles and icons come from NAVDRAWER_TITLE_RES_ID and
 * NAVDRAWER_ICON_RES_ID indexed by item id, an icon of -1 meaning none.
 */
public abstract class NavigationActivity extends AppCompatActivity {

    private static final int ITEM_MAIN = 0x64;

    /**
     * A subclass must fill both arrays before populateNavDrawer runs, long enough to index every
     * item id it adds.
     */
    protected static int[] NAVDRAWER_TITLE_RES_ID;
    protected static int[] NAVDRAWER_ICON_RES_ID;

    private DrawerLayout mDrawerLayout;
    private ViewGroup mDrawerItems;

    /**
     * The drawer item of this screen; only the main item (0x64) shows the drawer.
     */
    protected abstract int getSelfNavDrawerItem();

    protected abstract void populateNavDrawer();

    protected abstract void goToNavDrawerItem(int item);

    protected boolean isTopItem() {
        return getSelfNavDrawerItem() == ITEM_MAIN;
    }

    @Override
    public void setContentView(int layoutResID) {
        if (getSelfNavDrawerItem() != ITEM_MAIN) {
            super.setContentView(layoutResID);
            return;
        }
        // The drawer frame becomes the content view, and the screen's own layout goes inside it
        // below.
        super.setContentView(R.layout.activity_navigation);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerItems = (ViewGroup) findViewById(R.id.navdrawer_items);
        ViewGroup content = (ViewGroup) findViewById(R.id.navdrawer_content);
        getLayoutInflater().inflate(layoutResID, content, true);
        // This runs only after mDrawerItems is found, because addNavDrawerItem adds rows to it.
        populateNavDrawer();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Home shows the drawer icon instead of a back arrow; onOptionsItemSelected turns its
            // press into a toggle.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
        }
    }

    /**
     * Call only from populateNavDrawer on the main screen, since mDrawerItems and mDrawerLayout
     * are null elsewhere.
     */
    protected void addNavDrawerItem(final int item) {
        // The row takes its layout params from mDrawerItems but is not attached, so addView below
        // places it after the earlier rows.
        View view = LayoutInflater.from(this).inflate(R.layout.navdrawer_item, mDrawerItems, false);
        TextView title = (TextView) view.findViewById(R.id.navdrawer_item_title);
        ImageView icon = (ImageView) view.findViewById(R.id.navdrawer_item_icon);
        title.setText(NAVDRAWER_TITLE_RES_ID[item]);
        // An icon entry of -1 hides the icon view, so the row shows only its title.
        if (NAVDRAWER_ICON_RES_ID[item] != -1) {
            icon.setImageResource(NAVDRAWER_ICON_RES_ID[item]);
        } else {
            icon.setVisibility(View.GONE);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                goToNavDrawerItem(item);
            }
        });
        mDrawerItems.addView(view);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Screens without a drawer fall through to the default handling of home.
        if (mDrawerLayout != null && item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
