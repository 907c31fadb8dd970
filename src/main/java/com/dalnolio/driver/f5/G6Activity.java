/*
 * Shows a fixed screen by setting one layout in onCreate, after the required parent call; no
 * state.
 */
package com.dalnolio.driver.f5;

import android.app.Activity;
import android.os.Bundle;

import com.dalnolio.driver.R;

public class G6Activity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blm_com_dalnolio_driver_f5_activity_g6);
	}

}
