/*
 * Android TextureView that hosts a vtm map and renders it on its own thread with a manually
 * managed EGL context. The UI thread feeds the render thread through fields guarded by lock:
 * surface callbacks supply the SurfaceTexture and size, the map's redraw callback sets
 * requestRender, and pause and destroy set their flags, each followed by notifyAll. The render
 * thread in run waits on lock, picks one action per pass, then does the work. EGLHolder owns
 * display, context and surface, GLRenderer forwards calls to MapRenderer, and AndroidMap routes
 * redraws through the view's message queue.
 */
package com.jalberix.gps_trace_orange.ui.vtm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.oscim.android.AndroidAssets;
import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.android.gl.AndroidGL;
import org.oscim.android.gl.GlConfigChooser;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.android.input.GestureHandler;
import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.GLAdapter;
import org.oscim.core.Tile;
import org.oscim.map.Map;
import org.oscim.renderer.MapRenderer;
import org.oscim.utils.Parameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureMapView extends TextureView implements TextureView.SurfaceTextureListener,
        Runnable {
    static final Logger log = LoggerFactory.getLogger(TextureMapView.class);

    protected AndroidMap map;
    protected AndroidMotionEvent motionEvent;
    protected GestureDetector gestureDetector;

    private GLSurfaceView.Renderer renderer;
    /**
     * Guards every field below that both the UI thread and the render thread touch; each writer
     * calls notifyAll so the waiting render loop rechecks its conditions.
     */
    private final Object lock = new Object();
    private Thread thread;
    private SurfaceTexture surface;
    /**
     * Set to end the render loop; exited is set only by the render thread in its finally block,
     * once EGL has been released.
     */
    private boolean shouldExit;
    private boolean exited;
    private boolean sizeChanged;
    private boolean paused;
    private boolean requestRender;
    /**
     * destroyContext and destroySurface are requests that the render thread carries out on a later
     * pass, one per pass, with the surface handled first.
     */
    private boolean destroyContext;
    private boolean destroySurface;
    /**
     * Latest size from the surface callbacks, copied into the render pass under lock.
     */
    private int width;
    private int height;
    private EGLHolder eglHolder;

    public TextureMapView(Context context) {
        super(context);
        initialise(context);
    }

    public TextureMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initialise(context);
    }

    public TextureMapView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        initialise(context);
    }

    @TargetApi(21)
    public TextureMapView(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        initialise(context);
    }

    private static void init() {
        System.loadLibrary("vtm-jni");
    }

    private void initialise(Context context) {
        // In edit mode all native, GL and map setup is skipped, so map and the other fields stay
        // null.
        if (isInEditMode()) return;

        init();

        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // init vtm-android
        AndroidGraphics.init();
        AndroidAssets.init(context);
        GLAdapter.init(new AndroidGL());

        // update canvas dpi scale
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: scaledDensity 2.0 gives 320 dpi; using scaledDensity means the user's font
        // scale is included.
        CanvasAdapter.dpi = (int) (metrics.scaledDensity * 160.0F);

        if (!Parameters.CUSTOM_TILE_SIZE) {
            // scale tile size to approximately match the display dpi
            Tile.SIZE = Tile.calculateTileSize();
        }

        map = new AndroidMap(this);
        renderer = new GLRenderer(map);
        // EGLHolder reaches the view only through a weak reference; once it is cleared,
        // createSurface reports failure instead of creating a surface.
        eglHolder = new EGLHolder(new WeakReference<>((TextureView)this));
        // The render thread starts before any surface exists and sleeps on lock until
        // onSurfaceTextureAvailable supplies one.
        thread = new Thread(this);
        thread.start();

        setSurfaceTextureListener(this);
        // updateMap(false) posts the redraw callback, which prepares a frame and sets
        // requestRender so the first frame is drawn once surface and context exist.
        map.clearMap();
        map.updateMap(false);

        // With MAP_EVENT_LAYER2 set, gestureDetector stays null and every touch goes straight to
        // the map's input events.
        if (!Parameters.MAP_EVENT_LAYER2) {
            // init gesture detection
            GestureHandler gestureHandler = new GestureHandler(map);
            gestureDetector = new GestureDetector(context, gestureHandler);
            gestureDetector.setOnDoubleTapListener(gestureHandler);
        }
        motionEvent = new AndroidMotionEvent();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Blocks the caller until the render thread has left run, so calling it from the render thread
     * would never return. An interrupt is re-flagged and the wait continues.
     */
    public void onDestroy() {
        map.destroy();
        synchronized (lock) {
            shouldExit = true;
            lock.notifyAll();
            while (!exited) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * While paused the render loop waits and draws nothing, but a pending requestRender is kept
     * and served after resume.
     */
    public void onPause() {
        map.pause(true);
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    public void onResume() {
        map.pause(false);
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(android.view.MotionEvent motionEvent) {
        boolean ret = true;

        // A non-clickable view reports the touch as unhandled; otherwise it is reported as handled
        // whether the gesture detector or the map input took it.
        if (!isClickable()) {
            ret = false;
        } else if (gestureDetector == null || !gestureDetector.onTouchEvent(motionEvent)) {
            // The single wrapper instance is refilled for each event and recycled right after the
            // map input handlers have run.
            map.input.fire(null, this.motionEvent.wrap(motionEvent));
            this.motionEvent.recycle();
        }
        return ret;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Zero sizes and edit mode are skipped, so the viewport never receives an empty size from
        // here.
        if (!isInEditMode() && width > 0 && height > 0) {
            map.viewport().setViewSize(width, height);
        }
    }

    public Map map() {
        return map;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            this.surface = surface;
            this.width = width;
            this.height = height;
            // requestRender makes the next pass create the context or surface instead of waiting.
            requestRender = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        synchronized (lock) {
            this.width = width;
            this.height = height;
            // sizeChanged is consumed only on a pass where context and surface already exist; a
            // pass that first creates them reports the size itself.
            sizeChanged = true;
            requestRender = true;
            lock.notifyAll();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            surface = null;
            destroySurface = true;
            requestRender = false;
            lock.notifyAll();
        }
        // Returning true lets the TextureView release the SurfaceTexture now; the EGL surface
        // built on it is destroyed later by the render thread when it sees destroySurface.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) { }

    /**
     * Each pass picks exactly one action under lock, checked in this order: exit, destroy surface,
     * destroy context, wait, then create context, create surface, resize or draw. The destroy
     * steps run while the lock is held; creation, resizing and drawing run after it is released.
     */
    public void run() {
        try {
            OUTER:
            while (true) {
                // w and h stay -1 on passes that only destroy something; only the create and
                // resize branches read them.
                int w = -1;
                int h = -1;
                boolean checkSurface = false;
                boolean checkContext = false;
                boolean checkSize = false;
                synchronized (lock) {
                    LOOP:
                    while (true) {
                        if (shouldExit) {
                            break OUTER;
                        }
                        if (destroySurface) {
                            eglHolder.destroySurface();
                            destroySurface = false;
                            break LOOP;
                        }
                        if (destroyContext) {
                            eglHolder.destroyContext();
                            destroyContext = false;
                            break LOOP;
                        }
                        // A render request with no surface, or while paused, stays pending until
                        // the state changes and notifyAll wakes the loop.
                        if (surface == null || paused || !requestRender) {
                            lock.wait();
                        } else {
                            w = width;
                            h = height;
                            if (eglHolder.eglContext == EGL10.EGL_NO_CONTEXT) {
                                checkContext = true;
                            } else if (eglHolder.eglSurface == EGL10.EGL_NO_SURFACE) {
                                checkSurface = true;
                            } else {
                                // requestRender is cleared only when context and surface both
                                // exist, or when a surface could not be made. After a setup pass
                                // it stays true, so the next pass draws a frame. A pending resize
                                // is taken here, with the size it belongs to.
                                requestRender = false;
                                checkSize = sizeChanged;
                                sizeChanged = false;
                            }
                            break LOOP;
                        }
                    }
                } // synchronized (lock)
                GL10 gl = eglHolder.createGL();
                // Setup pass: prepare makes display and context, createSurface binds them to the
                // TextureView, then the renderer is told that a surface exists and what size it
                // has.
                if (checkContext) {
                    eglHolder.prepare();
                    if (!eglHolder.createSurface()) {
                        // on failure try again causes a gl error later.
                        synchronized (lock) {
                            // Trace on failure: the next pass only destroys the half-made surface,
                            // the pass after that finds the context present and retries through
                            // checkSurface, and a second failure clears requestRender.
                            destroySurface = true;
                        }
                        continue;
                    }
                    renderer.onSurfaceCreated(gl, eglHolder.eglConfig);
                    renderer.onSurfaceChanged(gl, w, h);
                } else if (checkSurface) {
                    if (!eglHolder.createSurface()) {
                        // The failed surface is dropped and the next try waits for a frame
                        // request.
                        synchronized (lock) {
                            destroySurface = true;
                            requestRender = false;
                        }
                        continue;
                    }
                    renderer.onSurfaceChanged(gl, w, h);
                } else if (checkSize) {
                    renderer.onSurfaceChanged(gl, w, h);
                } else if (eglHolder.eglSurface != EGL10.EGL_NO_SURFACE) {
                    renderer.onDrawFrame(gl);
                    int swap = eglHolder.swap();
                    switch (swap) {
                        case EGL10.EGL_SUCCESS:
                            break;
                        // Context lost: surface is cleared so the loop waits for a new
                        // onSurfaceTextureAvailable, and the next two passes destroy the surface
                        // and then the context, which is afterwards rebuilt from scratch.
                        case EGL11.EGL_CONTEXT_LOST:
                            log.warn("Context lost. Waiting for re-aquire");
                            // on failure try again causes fatal gl error later.
                            synchronized (lock) {
                                surface = null;
                                destroySurface = true;
                                destroyContext = true;
                            }
                            break;
                        // Other swap errors drop only the EGL surface and wait for a new
                        // SurfaceTexture; the context is kept, so the next setup goes through
                        // checkSurface.
                        default:
                            log.warn("eglSwapBuffer error: {}. Waiting or new surface", swap);
                            synchronized (lock) {
                                surface = null;
                                destroySurface = true;
                            }
                            break;
                    }
                } // surface != EGL_NO_SURFACE
            } // outer while
        } catch (InterruptedException e) {
            // interrupted: fall through to cleanup and exit
        } finally {
            // Also runs after a RuntimeException from prepare, so the threads waiting in onDestroy
            // and AndroidMap.destroy are woken.
            eglHolder.cleanup();
            synchronized (lock) {
                exited = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Owns the EGL display, config, context and window surface, and is used only from the render
     * thread; a field holds its EGL_NO_ value when the resource does not exist, which run checks
     * to choose its setup step.
     */
    private static class EGLHolder {
        private EGL10 egl;
        private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
        private EGLConfig eglConfig;
        private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
        private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
        private final WeakReference<TextureView> textureViewWeakRef;

        private final static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        EGLHolder(WeakReference<TextureView> textureViewWeakRef) {
            this.textureViewWeakRef = textureViewWeakRef;
        }

        /**
         * Display and context are each made once and reused by later calls; failure to make either
         * throws, which ends the render thread.
         */
        void prepare() {
            egl = (EGL10)EGLContext.getEGL();
            if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                    throw new RuntimeException("eglGetDisplay failed");
                }
                int[] version = new int[2];
                if (!egl.eglInitialize(eglDisplay, version)) {
                    throw new RuntimeException("eglInitialize failed");
                }
            }
            if (textureViewWeakRef == null) {
                eglConfig = null;
                eglContext = EGL10.EGL_NO_CONTEXT;
            } else if (eglContext == EGL10.EGL_NO_CONTEXT) {
                eglConfig = new GlConfigChooser().chooseConfig(egl, eglDisplay);
                // The attribute list asks for client version 2 and is terminated by EGL_NONE; no
                // context is shared.
                eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT,
                        new int[] { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE });
            }
            if (eglContext == EGL10.EGL_NO_CONTEXT) {
                throw new RuntimeException("createContext");
            }
        }

        GL10 createGL() {
            return (GL10)eglContext.getGL();
        }

        /**
         * Destroys any current surface first, then builds a window surface on the view's
         * SurfaceTexture and makes the context current on it; returns false if the view is gone,
         * creation fails or makeCurrent fails.
         */
        boolean createSurface() {
            destroySurface();
            TextureView textureView = textureViewWeakRef.get();
            if (textureView != null) {
                int[] surfaceAttribs = { EGL10.EGL_NONE };
                eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, textureView.getSurfaceTexture(), surfaceAttribs);
            } else {
                eglSurface = EGL10.EGL_NO_SURFACE;
            }

            boolean ok = false;
            if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                ok = makeCurrent();
            } else {
                int error = egl.eglGetError();
                if (error == EGL10.EGL_BAD_NATIVE_WINDOW) { // Surface is not valid
                    log.error("createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                }
            }
            return ok;
        }

        boolean makeCurrent() {
            boolean ok = true;
            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                log.warn("eglMakeCurrent: {}", egl.eglGetError());
                ok = false;
            }
            return ok;
        }

        /**
         * Returns EGL_SUCCESS, or the eglGetError code when eglSwapBuffers fails; run switches on
         * this value.
         */
        int swap() {
            int ret = EGL10.EGL_SUCCESS;
            if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
                ret = egl.eglGetError();
            }
            return ret;
        }

        /**
         * The field is reset to EGL_NO_SURFACE even when eglDestroySurface fails, so the loop
         * still treats the surface as gone and can recreate it; repeated calls do nothing.
         */
        private void destroySurface() {
            if (eglSurface != EGL10.EGL_NO_SURFACE) {
                if (!egl.eglDestroySurface(eglDisplay, eglSurface)) {
                    log.warn("Could not destroy egl surface. Display {}, Surface {}",
                            eglDisplay, eglSurface);
                }
                eglSurface = EGL10.EGL_NO_SURFACE;
            }
        }

        /**
         * Same rule as destroySurface: the field is reset even when destruction fails.
         */
        private void destroyContext() {
            if (eglContext != EGL10.EGL_NO_CONTEXT) {
                if (!egl.eglDestroyContext(eglDisplay, eglContext)) {
                    log.warn("Could not destroy egl context. Display {}, Context {}",
                            eglDisplay, eglContext);

                }
                eglContext = EGL10.EGL_NO_CONTEXT;
            }
        }

        private void terminate() {
            if (eglDisplay != EGL10.EGL_NO_DISPLAY) {
                if (!egl.eglTerminate(eglDisplay)) {
                    log.warn("Could not terminate egl. Display {}", eglDisplay);
                }
                eglDisplay = EGL10.EGL_NO_DISPLAY;
            }
        }

        /**
         * Releases the surface, then the context, then terminates the display; each step skips
         * what does not exist.
         */
        void cleanup() {
            destroySurface();
            destroyContext();
            terminate();
        }
    }

    /**
     * Adapts the GLSurfaceView.Renderer calls made by run to MapRenderer, dropping the GL10 and
     * config arguments.
     */
    static class GLRenderer extends MapRenderer implements GLSurfaceView.Renderer {
        public GLRenderer(Map map) {
            super(map);
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            super.onSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            super.onSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl10) {
            super.onDrawFrame();
        }
    }

    /**
     * Map bound to this view: redraw requests go through the view's message queue, size queries
     * read the view and display metrics, and pause and destroy drive the render thread's flags.
     */
    static class AndroidMap extends Map {
        private TextureMapView textureMapView;

        AndroidMap(TextureMapView textureMapView) {
            super();
            this.textureMapView = textureMapView;
        }

        /**
         * Posted to the UI thread: prepareFrame runs there, then the render thread is woken to
         * draw.
         */
        private final Runnable mRedrawCb = new Runnable() {
            @Override
            public void run() {
                prepareFrame();
                synchronized (textureMapView.lock) {
                    textureMapView.requestRender = true;
                    textureMapView.lock.notifyAll();
                }
            }
        };

        /**
         * forceRender is ignored; updateMap(), render() and updateMap(false) all post the same
         * redraw callback.
         */
        @Override
        public void updateMap(boolean forceRender) {
            post(mRedrawCb);
        }

        @Override
        public void updateMap() { updateMap(true); }

        @Override
        public void render() { updateMap(false); }

        @Override
        public boolean post(Runnable action) {
            return textureMapView.post(action);
        }

        @Override
        public boolean postDelayed(Runnable action, long delay) {
            return textureMapView.postDelayed(action, delay);
        }

        @Override
        public int getWidth() { return textureMapView.getWidth(); }

        @Override
        public int getHeight() { return textureMapView.getHeight(); }

        @Override
        public int getScreenWidth() { return textureMapView.getResources().getDisplayMetrics().widthPixels; }

        @Override
        public int getScreenHeight() { return textureMapView.getResources().getDisplayMetrics().heightPixels; }

        @Override
        public void beginFrame() { }

        /**
         * An animating frame posts another redraw at once, so an animation advances one frame per
         * UI-thread post until a frame reports no animation.
         */
        @Override
        public void doneFrame(boolean animate) {
            if (animate) {
                render();
            }
        }

        public void pause(boolean pause) {
            synchronized (textureMapView.lock) {
                textureMapView.paused = pause;
                textureMapView.lock.notifyAll();
            }
        }

        /**
         * Sets shouldExit and blocks until the render thread has exited; onDestroy calls this
         * through map.destroy, so its own wait then returns at once.
         */
        @Override
        public void destroy() {
            super.destroy();
            synchronized (textureMapView.lock) {
                textureMapView.shouldExit = true;
                textureMapView.lock.notifyAll();
                while (!textureMapView.exited) {
                    try {
                        textureMapView.lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
