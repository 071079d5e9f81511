/*
 * Drives a Stage as a GLSurfaceView.Renderer. Surface creation binds the thread controller and
 * creates the stage once; the first surface change afterwards resets textures and tracked nodes,
 * rebuilds the sprite batch, sets the projection and fires createdSignal. Each frame runs queued
 * tasks, renders (pending textures, transforms, drawing, frame-rate throttling, fps counting, due
 * callbacks), then deferred tasks, frameTask and afterFrameSignal; a pending redraw instead fires
 * beforeFrameSignal and skips the frame. Texture work is delegated to TextureManager, and
 * initialized nodes are tracked by hash code.
 */
package rs.lib.display;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.GLThread;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.app.ThreadController;
import rs.lib.app.ThreadControllerBase;
import rs.lib.util.DelayTimer;

public class SceneRenderer implements GLSurfaceView.Renderer {

	public Stage stage;
    public GL10 gl;
	private int viewWidth;
	private int viewHeight;
	private SpriteBatch spriteBatch;
	public String name;
	private ThreadControllerBase threadController;
	private TextureManager textureManager;
	private DelayTimer timer;
	/**
	 * Each tick of the 2000 ms DelayTimer marks a redraw as pending, which the next onDrawFrame
	 * consumes.
	 */
	private EventListener redrawListener = new EventListener() {

				@Override
				public void onEvent(Event event) {
					redrawPending = true;
				}
			};
	public Signal createdSignal = new Signal();
	public Signal beforeFrameSignal = new Signal();
	public Signal afterFrameSignal = new Signal();

	/**
	 * Runs once per full frame, after the deferred tasks.
	 */
	public Runnable frameTask = null;

    /**
     * Queued tasks run before render and deferred tasks after it; only the first n entries seen at
     * the start of each pass are run and cleared, so tasks added meanwhile wait for the next
     * frame.
     */
    public ArrayList<Runnable> queuedTasks = new ArrayList<Runnable>();
    public ArrayList<Runnable> deferredTasks = new ArrayList<Runnable>();

	public float[] parentTransform = null;
	
	public Rectangle parentClipRect = null;
	
	public boolean autoRender = false;
	public boolean redrawPending = false;
	
    private boolean disposed = false;
	
	private int frameRate;
	private long frameDelayMs;

	public boolean running = true;
	/**
	 * setViewport fills entries 0, 5, 12 and 13; the rest keep Matrix3.create's values.
	 */
	private final float[] projectionMatrix = Matrix3.create();
	private Vector<Integer> nodeIds = new Vector<Integer>();
	private long lastFrameTime = 0;
	/**
	 * Milliseconds accumulated toward the current one-second fps window; fpsCounter counts frames
	 * inside it.
	 */
	private int fpsWindowMs = 0;
	private int fpsCounter = 0;
	private int fps = 0;
	private boolean needsInit = true;
	private SoundManager soundManager;
	private SoundPool soundPool;
	private long lastSnortTime = -1;
	private static final Boolean DEBUG_SNORT = false;
	
	public SceneRenderer(ThreadControllerBase threadController, String name) {
        this.name = name;
        this.threadController = threadController;
        textureManager = new TextureManager(this);
        timer = new DelayTimer(2000, 1);
        timer.onTick.addListener(redrawListener);
        // 50 fps gives a 20 ms frame delay.
        setFrameRate(50);
	}

    public void dispose() {
        // The flag is set first so loadTexture can report disposal once textureManager is null.
        disposed = true;
        timer.onTick.removeListener(redrawListener);
        timer = null;
        if(stage != null) {
            stage.dispose();
            stage = null;
        }
        if(spriteBatch != null) {
            spriteBatch.release();
            spriteBatch = null;
        }
        textureManager.dispose();
        textureManager = null;
        threadController = null;
    }
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.gl = gl;
        // Only the first surface binds the controller to the current thread; later surfaces keep
        // it.
        if(threadController.getThread2() == null) threadController.setThread(Thread.currentThread());
		// The stage survives surface recreation; needsInit makes the next onSurfaceChanged rebuild
		// GL-side state.
		if(stage == null) stage = new Stage(this);
		needsInit = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
        System.currentTimeMillis();

        // After controller disposal, frames do nothing.
        if(threadController.isDisposed()) return;

        // With autoRender on, the timer is restarted whenever it isn't running and no redraw is
        // pending.
        if(autoRender && !redrawPending && !timer.isRunning()) {
            timer.cancel();
            timer.start();
        }

        timer.isRunning();

        // A pending redraw only fires beforeFrameSignal and skips the frame; the flag is
        // cleared here.
        if(redrawPending) {
            redrawPending = false;
        	if(DEBUG_SNORT && Logger.debugEnabled) {
                long t = System.currentTimeMillis();
                if(lastSnortTime == -1 || t - lastSnortTime > 1000) {
                    lastSnortTime = t;
                    if(soundPool == null) soundPool = new SoundPool(soundManager);
                    soundManager.setVolume(0.5f);
                    soundPool.obtain("yolib/horse_snort-03").play();
                }
        	}
        	
            beforeFrameSignal.dispatch(null);
            return;
		}

       // n is captured before running, so tasks queued by a running task are left for the next
       // frame.
       int n = queuedTasks.size();

        if(n != 0) {
            for(int i = 0; i < n; i++) {
                Runnable task = queuedTasks.get(i);
                task.run();
            }
            queuedTasks.subList(0, n).clear();
        }
				
		render(stage);
        n = deferredTasks.size();
        if(n != 0) {
            for(int i = 0; i < n; i++) {
                Runnable task = deferredTasks.get(i);
                // A null entry is logged to Crashlytics and skipped instead of aborting the rest
                // of the batch.
                if(task == null) com.crashlytics.android.Crashlytics.logException(new IllegalStateException("runnable is null, skipped"));
                else task.run();
            }
            deferredTasks.subList(0, n).clear();
        }

        if(frameTask != null) frameTask.run();

        // afterFrameSignal fires only when isGlThread holds.
        if(isGlThread()) afterFrameSignal.dispatch(null);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The first change after a surface creation does full initialization; later changes only
		// update the viewport and resize the stage.
		if(needsInit) {
            needsInit = false;
            reset();
            if(spriteBatch != null) spriteBatch.release();
            spriteBatch = new SpriteBatch(this);
            // The viewport is set before createdSignal so listeners see the new size.
            setViewport(width, height);
            createdSignal.dispatch(new Event("created"));
            stage.resize(width, height);
		} else {
            setViewport(width, height);
            stage.resize(width, height);
		}
	}
	
	public void uploadTextures() {
		ArrayList<BaseTexture> textures = textureManager.getPendingTextures();
		int n = textures.size();
		for(int i = 0; i < n; i++) {
			BaseTexture baseTexture = textures.get(i);
			// Here glTextureName must be -1 for every texture.
			if(baseTexture.glTextureName != -1) {
				throw new RuntimeException("baseTexture.glTextureName != -1");
			}
			boolean uploaded = uploadTexture(baseTexture, baseTexture.borderX);
            if(uploaded) {
                // An uploaded texture leaves the list, so the index and count are stepped back.
                n--;
                i--;
            }
		}
	}
	
	public boolean uploadTexture(BaseTexture bt, int filterMode) {
		// Returns true when the texture was uploaded, which uploadTextures treats as the texture
		// leaving the pending list.
		return textureManager.upload(bt, filterMode);
	}
	
	public BaseTexture createTexture() {
		return textureManager.createTexture();
	}

	public BaseTexture getDefaultTexture() {
		return textureManager.getDefaultTexture();
	}
	
	public BaseTexture loadTexture(String fileName, boolean smooth) {
        // After dispose, textureManager is null, so loading throws with the disposed flag in the
        // message.
        if(textureManager == null) throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + disposed);
		BaseTexture baseTexture = textureManager.loadTexture(fileName, smooth);
		return baseTexture;
	}

    public void setViewport(int width, int height) {
        // An unchanged size returns early. The entries scale x by 2/width and y by -2/height with
        // offsets -1 and +1, so pixel (0,0) maps to (-1,1) and (width,height) to (1,-1); for width
        // 800, x=400 maps to 0.
        if(viewWidth == width && viewHeight == height) return;
        viewWidth = width;
		viewHeight = height;
		projectionMatrix[0] = 2f / viewWidth;
		projectionMatrix[5] = -2f / viewHeight;
		projectionMatrix[12] = -1;
		projectionMatrix[13] = 1;
	}

	public void render(Stage stage) {
		// load pending textures
		textureManager.processPending();
        stage.updateTransform();

		GLES20.glViewport(0, 0, viewWidth, viewHeight);
		getSpriteBatch().renderStage(stage, projectionMatrix);

		long now = System.currentTimeMillis();

        // The first frame only sets the baseline time, so it is neither throttled nor counted.
        if(lastFrameTime == 0) lastFrameTime = now;
		else {
			long frameTime = now - lastFrameTime;
			// A clock that steps backwards counts as a zero-length frame.
			if(frameTime < 0) frameTime = 0;
			
			// throttle to the configured frame rate
			if(frameTime < frameDelayMs) {
				try {
					Thread.sleep(frameDelayMs - frameTime);
					now = System.currentTimeMillis();
					frameTime = now - lastFrameTime;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			lastFrameTime = now;

	        // fps becomes the count from the window that just reached 1000 ms; the counter is
	        // bumped after the check, so the closing frame counts toward the next window.
	        fpsWindowMs += frameTime;
	        if(fpsWindowMs >= 1000) {
	            fps = fpsCounter;
	            fpsCounter = 0;
	            fpsWindowMs = 0;
	        }
	        fpsCounter ++;
		}
		
		// Due callbacks run after drawing and throttling.
		threadController.runDueCallbacks();
	}


    public void renderObject(DisplayObject v) {
        getSpriteBatch().renderObject(v);
    }

    public int getFps() {
        return fps;
    }

    public int getVertexCount() {
        return getSpriteBatch().getLastDrawCallCount();
    }

    public int getDrawCallCount() {
        return getSpriteBatch().getLastSpriteCount();
    }

    private SpriteBatch getSpriteBatch() {
        // Created on demand if it is requested before the first surface change.
        if(spriteBatch == null) spriteBatch = new SpriteBatch(this);
        return spriteBatch;
    }

    public boolean hasNode(TexturedNode node) {
		// Nodes are tracked by hashCode, so two nodes with the same hash share one entry.
		return nodeIds.contains(node.hashCode());
	}
	
	public void initNode(TexturedNode node) {
		// The hash is recorded before doInit runs.
		nodeIds.add(node.hashCode());
		node.doInit();
	}
	
	public void removeNode(TexturedNode node) {
		// removeElement takes the boxed hash as an object, so one matching entry is removed, not
		// an index.
		nodeIds.removeElement(node.hashCode());
	}
	
	public void reset() {
		// Both are cleared together, so every node counts as uninitialized after a reset.
		textureManager.reset();
        nodeIds.clear();
	}

    public ThreadController getThreadController() {
    	return threadController;
    }

    public void setFrameRate(int value) {
    	if(frameRate == value) return;
    	frameRate = value;
    	// Integer truncation: 60 gives 16 ms, not 16.67; a rate of 0 yields an infinite float that
    	// casts to Long.MAX_VALUE.
    	frameDelayMs = (long)(1000f / frameRate);
    }

	public void setAutoRender(boolean value) {
		// Turning off clears any pending redraw and stops the timer; turning on only sets the
		// flag, and onDrawFrame arms the timer.
		if(!value) {
            redrawPending = false;
            timer.stop();
        }
		autoRender = value;
	}

	public double getTextureMemory() {
        return textureManager.textureMemory;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void setSoundManager(SoundManager soundManager) {
    	this.soundManager = soundManager;
    }
    
    public boolean isGlThread() {
        // Reads the thread through the stage's renderer, so a null stage throws; true only for a
        // GLThread whose getStatus() returns 0.
        Thread thread = stage.renderer.getThreadController().getThread2();
        return thread instanceof GLThread ? (((GLThread)thread).getStatus() == 0) : false;
    }

    public boolean isDisposed() {
        return disposed;
    }

}
