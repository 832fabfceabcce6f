/*
 * On token refresh, starts an asynchronous re-registration with no listener.
 */
package com.caltefen.flowercollage.GCMImpl;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIDService extends InstanceIDListenerService {
	@Override
	public void onTokenRefresh() {
		GCMHelper.getToken(this,null);
		// Runs before getToken's task finishes, so it stores the token held so far; the new one is
		// saved when the task completes.
		GCMHelper.saveGCMToken(this);

	}
}
