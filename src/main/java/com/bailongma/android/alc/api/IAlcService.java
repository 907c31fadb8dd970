/*
 * Two ways to record: a typed log with details, or a grouped performance note.
 */
package com.bailongma.android.alc.api;

import java.util.Map;

/**
 * The app's log collection.
 */
public interface IAlcService {

    void addALCLog(String type, Map<String, String> details);

    void addALCPerformance(String group, String type, String msg);
}
