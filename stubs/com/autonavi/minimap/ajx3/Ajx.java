/*
 * Stand-in for the AJX engine's entry point (com.autonavi.minimap.ajx3.Ajx; a renderer and JS engine
 * that can't be had here). Plain: it keeps the module messages posted to AJX so the app's side can be
 * seen.
 */
package com.autonavi.minimap.ajx3;

import java.util.ArrayList;
import java.util.List;

public class Ajx {

    private static final Ajx INSTANCE = new Ajx();

    /** Each posted message as {module, json}, oldest first. */
    public final List<String[]> posted = new ArrayList<>();

    public static Ajx getInstance() {
        return INSTANCE;
    }

    public synchronized void postModuleMessageToAjx(String module, String json) {
        posted.add(new String[]{module, json});
    }
}
