/*
 * Displays a static layout when created, calling the parent onCreate first as Android requires;
 * holds no state.
 */
package com.dalnolio.driver.db29;

import android.app.Activity;
import android.os.Bundle;

import com.dalnolio.driver.R;

public class Fb31Activity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blm_com_dalnolio_driver_db29_activity_fb31);
	}

}
