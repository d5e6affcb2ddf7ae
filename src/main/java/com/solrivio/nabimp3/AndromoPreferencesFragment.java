/*
 * Preference fragment whose final onCreatePreferences adds nothing, so it shows no preferences and
 * subclasses cannot change that.
 */
package com.solrivio.nabimp3;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

@SuppressWarnings("all")
public class AndromoPreferencesFragment extends PreferenceFragmentCompat
{

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{


	}

}
