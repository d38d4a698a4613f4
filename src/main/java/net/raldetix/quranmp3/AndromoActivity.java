package net.raldetix.quranmp3;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the subclass layout and, when the toolbar is enabled,
 * makes the layout's Toolbar the action bar with Up shown only when isParentReachable says so.
 * Up finishes the screen. Ads and analytics are stand-ins: the analytics hooks are never called
 * here and no delayed ad load is scheduled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen has a parent it can go Up to. The screens named in
	 * getParentClassNamesArray are top level; any other screen is the child of one of them, as
	 * long as at least one of them is a declared activity. The first answer is kept.
	 */
	public static class ParentChecker {
		Boolean cached;

		public ParentChecker() {
		}

		/**
		 * style names the Up style the caller draws ("material"); it does not change the answer.
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			if (cached != null) {
				return cached.booleanValue();
			}
			final String pkg = activity.getPackageName();
			final String className = activity.getClass().getName();
			final String[] names = activity.getParentClassNamesArray();
			boolean listed = false;
			boolean declared = false;
			for (String name : names) {
				final String fullName = pkg + "." + name;
				if (fullName.equals(className)) {
					listed = true;
				}
				try {
					activity.getPackageManager().getActivityInfo(new ComponentName(pkg, fullName), 0);
					declared = true;
				} catch (PackageManager.NameNotFoundException e) {
					// not a declared activity
				}
			}
			cached = Boolean.valueOf(!listed && declared);
			return cached.booleanValue();
		}
	}

	/** Sets the subclass layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/** Decides whether the toolbar shows Up. */
	protected abstract boolean isParentReachable();

	/** Names, relative to the package, of the top-level screens; read by ParentChecker. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once per create, from onPostCreate, after the subclass onCreate has inflated its
	 * views. -1 as fallbackColor lets the subclass resolve its colours from the toolbar theme.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int fallbackColor);

	/**
	 * Ads stand-in: no delayed ad load is scheduled, so this is never called from here.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeAttributes.getAttrColor(this, R.attr.colorPrimary), -1);
	}

	/** Sets the title shown in the toolbar. */
	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/**
	 * Adds the Preferences item when addPreferences is true and the menu lacks it. The menu has
	 * already been inflated by the caller, so inflater is not used.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addPreferences) {
		if (addPreferences && menu.findItem(R.id.preferences) == null) {
			menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen; there is no parent meta-data for AppCompat to follow.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
