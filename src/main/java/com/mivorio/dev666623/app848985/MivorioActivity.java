package com.mivorio.dev666623.app848985;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: lays out the screen through {@link #setContentView()}, sets up the toolbar
 * (the AppCompat action bar) with its title and Up button, and takes Up to the parent that
 * {@link #getParentClassNamesArray()} names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        ActionBar toolbar = this.getSupportActionBar();
        if (toolbar != null) {
            if (this.isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(this.isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No header image gives a swatch here, so the screens keep their theme's colours (-1).
        this.onToolbarSwatchReady(-1, -1);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!MivorioActivity.this.isFinishing()) {
                    MivorioActivity.this.onDelayedAdLoad();
                }
            }
        });
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The class names of the screens that Up may go to, the first loadable one taken. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return this.getClass().getSimpleName();
    }

    /** Called once the screen is up, to fill its ad slot. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's swatch colours, -1 where there is none. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    public void setToolbarTitle(int titleId) {
        this.setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = ActivityHelper.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                this.startActivity(intent);
                this.finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds the screen's parent for Up navigation. */
    public static class ActivityHelper {

        static Class<?> findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // The next name is tried.
                }
            }
            return null;
        }

        /** True when one of the activity's parents is in the app, so that Up can go there. */
        public boolean isParentReachable(MivorioActivity activity, String style) {
            Class<?> parent = findParent(activity);
            return parent != null && Activity.class.isAssignableFrom(parent);
        }
    }
}
