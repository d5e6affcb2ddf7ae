// Stand-in for preference-v7's PreferenceFragmentCompat: a support Fragment whose hook a() adds its preferences.
package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    /** Adds the fragment's preferences. */
    public abstract void a();
}
