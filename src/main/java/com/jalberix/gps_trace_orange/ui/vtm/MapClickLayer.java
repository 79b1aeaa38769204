/*
 * Abstract map layer that reacts only to tap gestures: each tap is passed to onMapClick and
 * reported as handled, while every other gesture returns false.
 */
package com.jalberix.gps_trace_orange.ui.vtm;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

abstract public class MapClickLayer extends Layer implements GestureListener {
    public MapClickLayer(Map map) {
        super(map);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        boolean result = false;
        if (g instanceof Gesture.Tap) {
            onMapClick(e);
            result = true;
        }
        return result;
    }

    abstract public void onMapClick(MotionEvent e);
}
