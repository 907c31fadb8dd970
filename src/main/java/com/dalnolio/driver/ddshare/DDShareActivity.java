/*
 * Hands this screen's lifecycle and share request and response callbacks to a share service. The
 * service is fetched from the service locator in onCreate, and the activity passes itself in as
 * both the host and the event listener.
 */
package com.dalnolio.driver.ddshare;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import com.bailongma.android.share.api.IDDShareService;
import com.bailongma.android.share.api.IShareApiService;
import com.bailongma.android.share.api.callback.IDdApiEvent;

import unnamed.ServiceLocator;

public class DDShareActivity extends Activity implements IDdApiEvent{

	public IDDShareService ddShareService;
	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		// Returning false keeps any options panel from showing on this screen.
		return false;
		
	}
	
	@Override
	public void finish() {
		// The service is told before the activity closes, and it exists only once onCreate has
		// run.
		ddShareService.finish(this);
		super.finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A share service is created for this activity instance.
		ddShareService=ServiceLocator.getService(IShareApiService.class).getDDShareService(this);
		ddShareService.onCreate(savedInstanceState,this, this);
	}
	
	@Override
	public void onReq(Activity activity) {
		// Requests and responses are forwarded unchanged to the service.
		ddShareService.onReq(activity);
	}
	
	@Override
	public void onResp(Activity activity) {
		ddShareService.onResp(activity);
	}
}
