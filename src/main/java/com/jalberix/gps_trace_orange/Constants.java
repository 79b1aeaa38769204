/*
 * Holds shared settings for the tracking service API: its base URL, a default locale value, a unit
 * data-flag mask and property key names.
 */
package com.jalberix.gps_trace_orange;

import com.wialon.item.Item;
import com.wialon.item.Unit;

public class Constants {

    public static final String  SERVICE_API_URL 					= "https://trc-api.wialon.com";

    public static final String DEFAULT_LOCALE_VALUE             = "{\"fd\":\"%E.%m.%Y_%H:%M:%S\",\"wd\":1}";
    /**
     * Bitwise OR of four item and unit data flags into one request mask; not final, so other code
     * can reassign it.
     */
    public static long defaultUnitsFlags            = Item.dataFlag.base.getValue()
            | Unit.dataFlag.messageParams.getValue()
            | Item.dataFlag.image.getValue()
            | Unit.dataFlag.restricted.getValue();

    public static final String ADDRESS_FORMAT_PROPERTY = "us_addr_fmt";

    public static final String MOBILE_MAP_LAYER_KEY 					= "m_ml";
    public static final String MOBILE_CENTER_MAP_ON_KEY 				= "m_mc";

    public static final String SHARE_TOKEN_KEY							= "loctok";
}
