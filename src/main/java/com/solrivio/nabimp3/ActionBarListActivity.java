/*
 * Abstract base joining AndromoActivity with AdapterView item click callbacks; subclasses supply
 * onItemClick.
 */
package com.solrivio.nabimp3;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener
{

}
