// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.extra;

/**
 * One entry of Session.updateDataFlags: which items (type "type" with data = an item type, or
 * type "id" with data = an item id) get which data flags; mode 1 adds the flags, any other mode
 * sets them. Sent as JSON with these field names.
 */
public class UpdateSpec {
    private String type;
    private Object data;
    private long flags;
    private int mode;

    public void setType(String type) {
        this.type = type;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
