// Stand-in for the engine's GL render thread of the wallpaper engine (GL host, not served; also
// named GlThread in the code). It plays the host's part without EGL: runs queued events on its
// own thread and calls the renderer's surface callbacks and onDrawFrame with a null GL, on demand
// or continuously, while resumed and with a surface.
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

/**
 * One loop under the object's lock serves, in order, an exit request, one queued event, a pending
 * surface-created notice, a pending size change, then a frame, and runs the chosen callback
 * outside the lock; in continuous mode the wait times out after the frame delay, so frames keep
 * coming without requestRender.
 */
public class GLThread extends Thread {
    private final GLSurfaceView.Renderer myRenderer;
    private final int myRenderMode;
    private final ArrayList<Runnable> myEvents = new ArrayList<Runnable>();
    private boolean myExitRequested;
    private boolean myExited;
    private boolean myPaused;
    private boolean myHasSurface;
    private boolean mySurfaceNotified;
    private boolean mySizeChanged;
    private boolean myRenderRequested = true;
    private int myWidth;
    private int myHeight;
    private long myFrameDelayMs = 20;

    /**
     * The chooser, both factories and the wrapper are accepted but neither stored nor used, so
     * nothing here sets up EGL.
     */
    public GLThread(GLSurfaceView.Renderer renderer, EGLConfigChooser chooser, EGLContextFactory contextFactory,
                    EGLWindowSurfaceFactory surfaceFactory, GLWrapper wrapper, int renderMode) {
        myRenderer = renderer;
        myRenderMode = renderMode;
        setName("GLThread");
    }

    /**
     * 0 while the thread runs normally, 1 once it is asked to exit.
     */
    public synchronized int getStatus() {
        return myExitRequested ? 1 : 0;
    }

    @Override
    public void run() {
        while (true) {
            Runnable event = null;
            boolean created = false;
            boolean changed = false;
            boolean draw = false;
            int w, h;
            synchronized (this) {
                while (true) {
                    if (myExitRequested) {
                        myExited = true;
                        notifyAll();
                        return;
                    }
                    if (!myEvents.isEmpty()) {
                        event = myEvents.remove(0);
                        break;
                    }
                    if (myHasSurface && !mySurfaceNotified) {
                        mySurfaceNotified = true;
                        created = true;
                        break;
                    }
                    if (mySurfaceNotified && mySizeChanged) {
                        mySizeChanged = false;
                        changed = true;
                        break;
                    }
                    boolean continuous = myRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY;
                    if (!myPaused && mySurfaceNotified && myWidth > 0 && (continuous || myRenderRequested)) {
                        myRenderRequested = false;
                        draw = true;
                        break;
                    }
                    try {
                        wait(continuous ? myFrameDelayMs : 0);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                w = myWidth;
                h = myHeight;
            }
            if (event != null) event.run();
            if (created) myRenderer.onSurfaceCreated(null, null);
            if (changed) myRenderer.onSurfaceChanged(null, w, h);
            if (draw) myRenderer.onDrawFrame(null);
        }
    }

    public synchronized void setFrameRate(int rate) {
        if (rate > 0) myFrameDelayMs = 1000 / rate;
    }

    public synchronized void surfaceCreated(SurfaceHolder holder) {
        myHasSurface = true;
        mySurfaceNotified = false;
        notifyAll();
    }

    public synchronized void surfaceDestroyed() {
        myHasSurface = false;
        mySurfaceNotified = false;
        notifyAll();
    }

    public synchronized void onWindowResize(int width, int height) {
        myWidth = width;
        myHeight = height;
        mySizeChanged = true;
        myRenderRequested = true;
        notifyAll();
    }

    public synchronized void requestRender() {
        myRenderRequested = true;
        notifyAll();
    }

    public synchronized void onPause() {
        myPaused = true;
        notifyAll();
    }

    public synchronized void onResume() {
        myPaused = false;
        myRenderRequested = true;
        notifyAll();
    }

    public synchronized void queueEvent(Runnable r) {
        myEvents.add(r);
        notifyAll();
    }

    public void requestExitAndWait() {
        synchronized (this) {
            myExitRequested = true;
            notifyAll();
            while (!myExited && isAlive()) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
