package com.bailongma.android.apm.api.trace.bean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A lifecycle trace: its events, each a map of its fields.
 */
public class TraceLifecycleData {

    public final List<Map<String, Object>> evs = new ArrayList<>();

    public void addEvs(Map<String, Object> event) {
        evs.add(event);
    }
}
