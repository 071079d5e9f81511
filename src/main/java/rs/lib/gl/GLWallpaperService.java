/*
 * Live wallpaper service whose engine renders with OpenGL on a dedicated GLThread. startRendering
 * fills in default EGL config, context and surface factories, then creates and starts the thread.
 * After that, the engine forwards visibility changes as pause or resume, passes on surface
 * creation, resize and destruction, and waits for the thread to exit when the engine is destroyed.
 * Render mode must be set before startRendering, and startRendering may be called only once.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class GLWallpaperService extends WallpaperService {

	@Override
	public Engine onCreateEngine() {
		return new GLEngine();
	}

	public class GLEngine extends Engine {

		private GLThread renderThread;

		private EGLWindowSurfaceFactory windowSurfaceFactory;
		private EGLContextFactory contextFactory;
		private EGLConfigChooser config;
		private GLWrapper glWrapper;

		private int renderMode;
		private int frameRate;
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Rendering is paused or resumed before the base class handles the change; both calls
			// do nothing before startRendering.
			if (visible) {
				resumeRendering();
			} else {
				pauseRendering();
			}
			super.onVisibilityChanged(visible);
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Reads the field into a local, then blocks until the render thread has exited.
			GLThread renderThread = this.renderThread;
			if (renderThread == null) {
				return;
			}
			renderThread.requestExitAndWait();
		}
		

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// The surface callbacks require that startRendering has already created the thread.
			renderThread.onWindowResize(width, height);
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			renderThread.surfaceCreated(holder);
			super.onSurfaceCreated(holder);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			renderThread.surfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}
		
		
		public void setFrameRate(int rate) {
			this.frameRate = rate;
		}
		
		/**
		 * The mode feeds both the default config chooser and the thread, so it is fixed once a
		 * thread exists.
		 */
		public void setRenderMode(int mode) {
			checkRendererNotSet();
			this.renderMode = mode;
		}

		public void startRendering(GLSurfaceView.Renderer renderer) {
			checkRendererNotSet();

			// Defaults are used only for a config, context factory or surface factory that was not
			// set beforehand.
			if (config == null) {
				// Default
				config = new BaseConfigChooser.SimpleEGLConfigChooser(false, renderMode);
			}
			if (contextFactory == null) {
				contextFactory = new DefaultContextFactory();
			}
			if (windowSurfaceFactory == null) {
				windowSurfaceFactory = new DefaultWindowSurfaceFactory();
			}
			renderThread = new GLThread(
                    renderer,
                    config,
					contextFactory,
					windowSurfaceFactory,
					glWrapper,
                    renderMode);
			
			renderThread.start();
		}

		public void updateFrameRate(int rate) {
			renderThread.setFrameRate(rate);
		}

		public void requestRender() {
			renderThread.requestRender();
		}

		public void pauseRendering() {
			GLThread renderThread = this.renderThread;
			if (renderThread == null) {
				return;
			}
			renderThread.onPause();
		}

		public void resumeRendering() {
			GLThread renderThread = this.renderThread;
			if (renderThread == null) {
				return;
			}
			renderThread.onResume();
		}

		public void queueEvent(Runnable runnable) {
			GLThread renderThread = this.renderThread;
			if (renderThread == null) {
				return;
			}
			renderThread.queueEvent(runnable);
		}

		private void checkRendererNotSet() {
			if (renderThread != null) {
				throw new IllegalStateException(
						"setRenderer has already been called for this instance.");
			}
		}
		
	}

	
	
}
