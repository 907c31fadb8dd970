package com.bailongma.android.apm;

import com.bailongma.android.apm.api.ITraceService;
import com.bailongma.android.apm.api.trace.bean.TraceLifecycleData;

import unnamed.Logger;
import unnamed.ServiceRegistry;

/**
 * The performance traces: each lifecycle trace goes to the app's log under "APM".
 */
public class TraceService implements ITraceService {

    public static void registerServices() {
        ServiceRegistry.register(ITraceService.class, "TraceService", TraceService.class, 2500, true);
    }

    @Override
    public void recordLifecycleData(TraceLifecycleData data) {
        Logger.log("APM", "lifecycle " + data.evs);
    }
}
