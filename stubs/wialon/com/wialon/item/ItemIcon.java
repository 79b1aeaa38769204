// Stand-in for the tracking server's SDK (the real one is not to be had): written from the app's calls only.
package com.wialon.item;

/** Holds the icon event; fired by a Unit whose icon changed (sender: the unit). */
public final class ItemIcon {
    private ItemIcon() {
    }

    public enum events { changeIcon }
}
