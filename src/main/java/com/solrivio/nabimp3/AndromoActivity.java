/*
 * onCreate must lay out the content before it looks up R.id.toolbar, then applies the toolbar, Up
 * and status-bar flags that subclasses override. onPostCreate runs after the subclass has built
 * its views and hands them the toolbar colour. ParentChecker lets a subclass base
 * isParentReachable on its place in the task and its list of parent names.
 */
package com.solrivio.nabimp3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the content through setContentView(), makes R.id.toolbar the
 * action bar, shows Up when a parent screen can be reached, and adds About to the options menu.
 */
@SuppressWarnings("all")
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Null unless isToolbarEnabled() and the layout holds R.id.toolbar; onPostCreate checks for
	 * null before reading its colour.
	 */
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before findViewById, or the toolbar lookup finds nothing.
		setContentView();

		if (isToolbarEnabled())
		{
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout without R.id.toolbar leaves whatever action bar the theme supplies, which
			// may be none.
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
			}
		}

		final ActionBar actionBar = getSupportActionBar();
		// A detail screen gets Up even when no parent is reachable; with no action bar at all,
		// nothing is set.
		if (actionBar != null && (isDetailActivity() || isParentReachable()))
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		if (getHandleCustomWindowColor())
		{
			getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		}
	}

	/**
	 * Runs once the screen's own onCreate has built its views, so that they can follow the
	 * toolbar's colour.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Only a plain colour background can be read; a gradient or image background skips the
		// callback.
		if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable)
		{
			onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
		}
	}

	/**
	 * Sets the screen's layout, which holds R.id.toolbar when isToolbarEnabled().
	 */
	protected abstract void setContentView();

	/**
	 * The flags default to false, so a subclass opts in to the toolbar, Up and status-bar
	 * colouring.
	 */
	protected boolean isToolbarEnabled()
	{
		return false;
	}

	/**
	 * A detail screen always offers Up.
	 */
	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return false;
	}

	/**
	 * The screens of the app, by class name relative to the package.
	 */
	public String[] getParentClassNamesArray()
	{
		// Empty by default, so ParentChecker finds no parent for a screen that does not override
		// it.
		return new String[0];
	}

	/**
	 * True when the screen colours the status bar with colorPrimary.
	 */
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected String getActivityTypeForAnalytics()
	{
		return "";
	}

	/**
	 * Called with the toolbar's colour and a highlight colour, -1 for none.
	 */
	protected void onToolbarSwatchReady(int swatch, int highlightSwatch)
	{
	}

	protected void setToolbarTitle(int resId)
	{
		final ActionBar actionBar = getSupportActionBar();
		// Without an action bar, the window title is set from the same resource.
		if (actionBar != null)
		{
			actionBar.setTitle(getString(resId));
		}
		else
		{
			setTitle(resId);
		}
	}

	/**
	 * Adds About, as an action when aboutAsAction, else in the overflow. Returns true so that the
	 * menu shows.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean aboutAsAction)
	{
		final MenuItem about = menu.add(Menu.NONE, R.id.about, Menu.CATEGORY_SECONDARY, R.string.about);
		about.setShowAsAction(aboutAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// About opens on top of this screen; returning true stops any further handling of the
		// item.
		if (item.getItemId() == R.id.about)
		{
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		// android.R.id.home is the id the action bar reports when Up is pressed.
		if (item.getItemId() == android.R.id.home)
		{
			// Up returns to the screen below
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen can go Up to another of the app's screens.
	 */
	static class ParentChecker
	{
		/**
		 * True when the screen was opened from another screen (it is not the root of its task)
		 * and getParentClassNamesArray() names a screen other than itself. The style names the
		 * app's navigation; every style here goes back the same way.
		 */
		boolean isReachable(Activity activity, String style)
		{
			// A task root was started directly rather than from another screen, so there is
			// nothing to go back to.
			if (!(activity instanceof AndromoActivity) || activity.isTaskRoot())
			{
				return false;
			}
			// The simple class name is compared, so an array entry that holds a dotted sub-package
			// name never equals the screen's own name.
			final String own = activity.getClass().getSimpleName();
			for (String name : ((AndromoActivity) activity).getParentClassNamesArray())
			{
				// The first entry that is not this screen is enough: from screen B, {"A","B"}
				// gives true, while {"B"} alone or an empty array gives false.
				if (!own.equals(name))
				{
					return true;
				}
			}
			return false;
		}
	}
}
