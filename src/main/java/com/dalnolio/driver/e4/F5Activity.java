/*
 * Shows a fixed screen by setting one layout in onCreate, after the required parent call; no
 * state.
 */
package com.dalnolio.driver.e4;

import android.app.Activity;
import android.os.Bundle;

import com.dalnolio.driver.R;

public class F5Activity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blm_com_dalnolio_driver_e4_activity_f5);
	}

}
