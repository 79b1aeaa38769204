/*
 * Holds process-wide values in plain static fields that any caller may read or overwrite.
 */
package com.jalberix.gps_trace_orange.utils;

import java.util.Map;

public class MemoryCache {

    public static int unitTracker;
    public static int unitAuto;
    public static Map<String, Integer> locale;

}
