/*
 * Shows a fixed screen by setting one layout in onCreate, after the required parent call; no
 * state.
 */
package com.dalnolio.driver.k10;

import android.app.Activity;
import android.os.Bundle;

import com.dalnolio.driver.R;

public class M12Activity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blm_com_dalnolio_driver_k10_activity_m12);
	}
	
}
