package com.solrivio.nabimp3;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

@SuppressWarnings("all")
public class AndromoAboutActivity extends AppCompatActivity
{
	protected Toolbar toolbar;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);

		// The toolbar is installed before getSupportActionBar is read so that the bar configured
		// below is this toolbar; with no toolbar the theme's bar is used if there is one, and a
		// null bar skips the setup.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.show();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		final TextView application_version = (TextView) findViewById(R.id.app_version);
		if (application_version != null)
		{
			// Html.fromHtml is used here and for the developer line so that markup in the
			// formatted text is rendered rather than shown as tags; the version name comes from
			// AppInfo.getVersionName.
			application_version.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
		}

		final TextView developed_by = (TextView) findViewById(R.id.app_developer);
		if (developed_by != null)
		{
			developed_by.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
			developed_by.setVisibility(View.VISIBLE);
		}

		final TextView build_version = (TextView) findViewById(R.id.build_version);
		if (build_version != null)
		{
			build_version.setText(getString(R.string.about_dialog_build_version, "5.0.8" + "/428"));
		}

		final TextView copyright = (TextView) findViewById(R.id.copyright);
		if (copyright != null)
		{
			copyright.setText(getString(R.string.about_dialog_copyright, "2018"));
		}

		final View analytics_notice = findViewById(R.id.analytics_notice);
		if (analytics_notice != null)
		{
			analytics_notice.setVisibility(View.GONE);
		}

		final View about_separator = findViewById(R.id.about_separator);
		if (about_separator != null)
		{
			about_separator.setVisibility(View.VISIBLE);
		}

		final View about_andromo = findViewById(R.id.about_andromo);
		if (about_andromo != null)
		{
			about_andromo.setVisibility(View.GONE);
		}

		final View andromo_logo = findViewById(R.id.andromo_logo);
		if (andromo_logo != null)
		{
			andromo_logo.setVisibility(View.GONE);
		}

		final View andromo_banner = findViewById(R.id.andromo_banner);
		if (andromo_banner != null)
		{
			andromo_banner.setVisibility(View.GONE);
		}

		final TextView custom_text = (TextView) findViewById(R.id.custom_text);
		if (custom_text != null)
		{
			custom_text.setVisibility(View.GONE);
		}
		
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// After finishing on home, the item is still passed to super and its result is returned;
		// other items are left to super alone.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

}
