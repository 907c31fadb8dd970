/*
 * Records lifecycle traces; TraceService is the implementation registered at start.
 */
package com.bailongma.android.apm.api;

import com.bailongma.android.apm.api.trace.bean.TraceLifecycleData;

public interface ITraceService {

    void recordLifecycleData(TraceLifecycleData data);
}
