// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.remote.handlers;

import com.wialon.item.Item;

/** A handler whose success hands over the items the request produced. */
public class SearchResponseHandler extends ResponseHandler {
    public void onSuccessSearch(Item... items) {
    }
}
