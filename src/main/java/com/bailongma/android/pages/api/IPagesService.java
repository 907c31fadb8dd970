package com.bailongma.android.pages.api;

import java.util.Map;

public interface IPagesService {

    /** Opens a page of the class on top, with the params as its arguments. */
    void startPage(Class<?> page, Map<String, Object> params);
}
