/*
 * Scene-graph node that holds a local 2D placement (position, scale, pivot, rotation or a custom
 * matrix), visibility, alpha, a clip rectangle and a color transform, and derives world values
 * from its parent chain. Each world value is cached with an out-of-date flag: setters raise the
 * flag, and the matching getter recomputes from the parent's getter only when the flag is set, so
 * reads walk up the tree lazily. Subclasses hook in through the empty do* methods and
 * updateColorTransform, and listeners through signals created on first request. Each node is bound
 * to the thread that created it and that thread's controller, which setStage and updateTransform
 * check.
 */
package rs.lib.display;

import android.opengl.GLES20;
import android.os.Looper;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.app.ThreadController;
import rs.lib.app.ThreadManager;
import rs.lib.color.ColorTransforms;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.ObjectDumper;

public class DisplayObject {
	public DisplayObject mask;
	public float distance = Float.NaN;
	public float pseudoZ = Float.NaN;
	public String name;
	public Rectangle myClipRect = null;
	protected boolean myIsDisposed = false;
	public DisplayObjectContainer parent = null;
	public Stage stage = null;
	protected Rectangle myHitRect = null;
	public boolean buttonMode = false;
	/**
	 * Stencil comparison used when this object is drawn through a mask; GL_EQUAL is the default.
	 */
	public int maskStencilFunction = GLES20.GL_EQUAL;
	private float myX, myY;
	private float myScaleX = 1, myScaleY = 1;
	private float myPivotX, myPivotY;
	private float myRotation = 0;
	/**
	 * Tolerance used by every float setter: a change smaller than this is ignored, so the object
	 * is not invalidated.
	 */
	protected static final float EPS = 1e-8f;
	protected float myAlpha = 1.0f;
	protected int myColor = 0x000000;
	private boolean myIsVisible = true;
    protected boolean myRenderable = false;
    private boolean myWorldVisible = true;
	protected boolean myWorldVisibleOutOfDate = true;
	/**
	 * Stays all zeros for a node without a parent, because updateWorldClipRect only writes it when
	 * a parent exists.
	 */
	private Rectangle myWorldClipRect = new Rectangle(0, 0, 0, 0);
	protected boolean myWorldClipRectOutOfDate = true;
    private float[] myCustomTransform = null;
    /**
     * Row-major 3x3 affine matrix. Slots 0, 1, 3 and 4 hold the linear part and slots 2 and 5 the
     * translation; updateWorldTransform never writes slots 6 to 8 once a parent exists.
     */
    protected final float[] myWorldTransform = Matrix3.identity();
    protected boolean myWorldTransformOutOfDate = true;
    private float myWorldAlpha = 1;
    protected boolean myWorldAlphaOutOfDate = true;
	private Signal onAdded, onRemoved;
	private Signal onAddedToStage;
    private Signal onRemovedFromStage;
    private Signal onWorldTransformChange;
	protected boolean myUpdateIsEnable = false;
    protected float[] myColorTransform;
    protected float[] myCompositeColorTransform;
	protected boolean myColorTransformInvalid = false;

    /**
     * Static, so at most one bad-thread report is logged per process, whichever instance trips it.
     */
    private static boolean ourReported;
    protected Thread myThread = Thread.currentThread();
    /**
     * Resolved from the constructing thread; a node built on a thread with no controller fails in
     * the constructor.
     */
    private ThreadController myThreadController = ThreadManager.forThread(Thread.currentThread());

	public DisplayObject() {
        if (myThreadController == null)
            throw new RuntimeException("ThreadController not found for current thread=" + Thread.currentThread());

        // In test mode, construction on the main looper thread throws unless that thread's
        // controller is already disposed; on any other thread it returns early.
        if (Logger.testMode) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread())
                return;

            if (myThreadController.isDisposed()) {
                return;
            }

            throw new RuntimeException("PIXI.DisplayObject created on main thread");
        }
    }

	/**
	 * Idempotent through myIsDisposed. The node is detached from its parent before doDispose runs,
	 * and the thread references are cleared last, so a later setStage call throws on the null
	 * controller.
	 */
	public void dispose() {
		if (myIsDisposed) {
			return;
		}

		myIsDisposed = true;

		if (parent != null) {
			parent.removeChild(this);
		}

		doDispose();

        myThread = null;
        myThreadController = null;
    }

	protected void doDispose() {
	}

	/**
	 * Runs doUpdateTransform only when myUpdateIsEnable is set. A call from a thread other than
	 * myThread is reported once, and only while the controller is not disposed.
	 */
	protected void updateTransform() {
        if (!ourReported && myThread != Thread.currentThread()) {
            if (!getThreadController().isDisposed()) {
                ourReported = true;
                Logger.failWith("DisplayObject.updateTransform() bad thread=" + Thread.currentThread() + ", myThread=" + myThread + ", disposed=" + myIsDisposed + ", this...\n" + ObjectDumper.dump(this));
            }
        }

		if (myUpdateIsEnable) {
			doUpdateTransform();
		}
	}

	protected void doUpdateTransform() {
	}

	/**
	 * An object takes part in hit testing only once a hit rectangle is set; hitTest then checks
	 * the point against that rectangle.
	 */
	public boolean wantHitTest() {
		return myHitRect != null;
	}

	public boolean hitTest(float x, float y) {
		return myHitRect != null && myHitRect.contains(x, y);
	}

	public Rectangle getHitRect() {
		return myHitRect;
	}

	public void setHitRect(Rectangle value) {
		myHitRect = value;
	}

	/**
	 * Only this node's world-visible flag is raised here; isWorldVisible recomputes it from the
	 * parent on the next read.
	 */
	public void setVisible(boolean value) {
		if (myIsVisible == value) {
			return;
		}

		myIsVisible = value;
		invalidateWorldVisible();
	}

	public boolean isVisible() {
		return myIsVisible;
	}

	public boolean isWorldVisible() {
		if (myWorldVisibleOutOfDate) {
			updateWorldVisible();
		}

		return myWorldVisible;
	}

	public float[] getWorldTransform() {
		if (myWorldTransformOutOfDate) {
			updateWorldTransform();
		}

		return myWorldTransform;
	}

    public float getWorldAlpha() {
        if (myWorldAlphaOutOfDate) {
            updateWorldAlpha();
        }

        return myWorldAlpha;
    }

	/**
	 * When a stage is set, it is stored before doStageAdded and the signal run, so both already
	 * see it. On removal, the signal and doStageRemoved run while the old stage is still set, and
	 * it is cleared afterwards.
	 */
	protected void setStage(Stage stage) {
        if (myThreadController == null) {
            throw new RuntimeException("myThreadController is null, this.name=" + this.name + ", parent=" + (parent != null ? parent.name : null));
        }

        // Reports a thread mismatch through Logger.failWith but does not return, so the stage
        // change still runs afterwards.
        if (!myThreadController.isSafeToAccess()) {
            Logger.failWith("DisplayObject.setStage() bad thread=" + Thread.currentThread() + ", myThread=" + myThread);
        }

		if (this.stage == stage) {
			return;
		}

		if (stage != null) {
			this.stage = stage;

			doStageAdded();

			if (onAddedToStage != null) {
				onAddedToStage.dispatch((Event) null);
			}
		} else {
			if (onRemovedFromStage != null) {
				onRemovedFromStage.dispatch((Event) null);
			}

			doStageRemoved();

			this.stage = null;
		}
	}

	protected void doStageAdded() {
	}

	protected void doStageRemoved() {
	}

    public ThreadController getThreadController() {
        return myThreadController;
    }

	/**
	 * Example: with myX at 10, setX(10.000000001f) changes nothing and leaves the cached transform
	 * valid.
	 */
	public void setX(float value) {
		if (Math.abs(value - myX) < EPS) {
			return;
		}

		myX = value;
		invalidateWorldTransform();
	}

	public float getX() {
		return myX;
	}

	public void setY(float value) {
		if (Math.abs(value - myY) < EPS) {
			return;
		}

		myY = value;
		invalidateWorldTransform();
	}

	public float getY() {
		return myY;
	}

	public void setScaleX(float value) {
		if (Math.abs(value - myScaleX) < EPS) {
			return;
		}

		myScaleX = value;
		invalidateWorldTransform();
	}

	public float getScaleX() {
		return myScaleX;
	}

	public void setScaleY(float value) {
		if (Math.abs(value - myScaleY) < EPS) {
			return;
		}

		myScaleY = value;
		invalidateWorldTransform();
	}

	public float getScaleY() {
		return myScaleY;
	}

	public void setPivotX(float value) {
		if (Math.abs(value - myPivotX) < EPS) {
			return;
		}

		myPivotX = value;
		invalidateWorldTransform();
	}

	public float getPivotX() {
		return myPivotX;
	}

	public void setPivotY(float value) {
		if (Math.abs(value - myPivotY) < EPS) {
			return;
		}

		myPivotY = value;
		invalidateWorldTransform();
	}

	public float getPivotY() {
		return myPivotY;
	}

	public void setRotation(float value) {
		if (Math.abs(value - myRotation) < EPS) {
			return;
		}

		myRotation = value;
		invalidateWorldTransform();
	}

	public float getRotation() {
		return myRotation;
	}

	/**
	 * No tolerance check here: every call, even with the same rectangle, raises the world clip
	 * flag.
	 */
	public void setClipRect(Rectangle value) {
		myClipRect = value;
		invalidateWorldClipRect();
	}

	public Rectangle getWorldClipRect() {
		if (myWorldClipRectOutOfDate) {
			updateWorldClipRect();
		}

		return myWorldClipRect;
	}

	protected final void invalidateWorldTransform() {
		invalidateWorldTransform(false);
	}

	/**
	 * Moving a node also stales its world clip rect, because updateWorldClipRect maps the local
	 * clip rect through the transform. The base version ignores isInternal and flags only this
	 * node; subclasses can override it.
	 */
	protected void invalidateWorldTransform(boolean isInternal) {
		myWorldTransformOutOfDate = true;
		myWorldClipRectOutOfDate = true;
	}

	protected void invalidateWorldAlpha() {
		myWorldAlphaOutOfDate = true;
	}

	protected void invalidateWorldClipRect() {
        myWorldClipRectOutOfDate = true;
    }

	protected void invalidateWorldVisible() {
		myWorldVisibleOutOfDate = true;
	}

	/**
	 * World alpha is the product of the local alphas up the chain, for example 0.5 on a node under
	 * a 0.5 parent gives 0.25.
	 */
	protected void updateWorldAlpha() {
		if (!myWorldAlphaOutOfDate) {
			return;
		}

		if (parent != null) {
			myWorldAlpha = myAlpha * parent.getWorldAlpha();
		} else {
			myWorldAlpha = myAlpha;
		}

		myWorldAlphaOutOfDate = false;
	}

	/**
	 * Unlike the other update methods, this one has no out-of-date guard and always recomputes;
	 * getWorldTransform supplies the guard. A node without a parent gets the identity matrix and
	 * fires no change signal.
	 */
	protected void updateWorldTransform() {
        if (parent == null) {
            myWorldTransform[0] = 1;
            myWorldTransform[1] = 0;
            myWorldTransform[2] = 0;
            myWorldTransform[3] = 0;
            myWorldTransform[4] = 1;
            myWorldTransform[5] = 0;
            myWorldTransform[6] = 0;
            myWorldTransform[7] = 0;
            myWorldTransform[8] = 1;
            return;
        }

        float[] parentTransform = parent.getWorldTransform();

        float a = parentTransform[0];
        float b = parentTransform[1];
        float c = parentTransform[2];
        float d = parentTransform[3];
        float e = parentTransform[4];
        float f = parentTransform[5];

        float a1, b1, c1, d1, e1, f1;
        if (myCustomTransform != null) {
            a1 = myCustomTransform[0];
            b1 = myCustomTransform[1];
            c1 = myCustomTransform[2];
            d1 = myCustomTransform[3];
            e1 = myCustomTransform[4];
            f1 = myCustomTransform[5];
        } else {
            float sr = 0;
            float cr = 1;
            // Skipping sin and cos at zero rotation keeps the exact values 0 and 1 for unrotated
            // nodes.
            if (myRotation != 0) {
                sr = (float) Math.sin(myRotation);
                cr = (float) Math.cos(myRotation);
            }

            a1 = cr * myScaleX;
            b1 = -sr * myScaleY;
            c1 = myX - a1 * myPivotX - myPivotY * b1;
            d1 = sr * myScaleX;
            e1 = cr * myScaleY;
            f1 = myY - myPivotY * e1 - myPivotX * d1;
        }

        // Multiplies the parent's world matrix by the local matrix, so the local placement is
        // applied first and the parent's after it.
        myWorldTransform[0] = a * a1 + b * d1;
        myWorldTransform[1] = a * b1 + b * e1;
        myWorldTransform[2] = a * c1 + b * f1 + c;
        myWorldTransform[3] = d * a1 + e * d1;
        myWorldTransform[4] = d * b1 + e * e1;
        myWorldTransform[5] = d * c1 + e * f1 + f;

        myWorldTransformOutOfDate = false;

		if (onWorldTransformChange != null) {
			onWorldTransformChange.dispatch((Event) null);
		}
	}

	protected void updateWorldClipRect() {
		if (!myWorldClipRectOutOfDate) {
			return;
		}

		// A parent clip rect with positive area means clipping is active above. The node's own
		// rect, mapped to global space, is then intersected with it. Example: parent (0,0,100,100)
		// and own (50,50,100,100) give (50,50,50,50).
		if (parent != null) {
			Rectangle parentClipRect = parent.getWorldClipRect();
			if (parentClipRect.getArea() > 0) {
				if (myClipRect == null) {
					myWorldClipRect.x = parentClipRect.x;
					myWorldClipRect.y = parentClipRect.y;
					myWorldClipRect.width = parentClipRect.width;
					myWorldClipRect.height = parentClipRect.height;
				} else {
					ActorSizer.localToGlobal(this, myClipRect, myWorldClipRect);
					float x0 = Math.max(parentClipRect.x, myWorldClipRect.x);
					float y0 = Math.max(parentClipRect.y, myWorldClipRect.y);
					float x1 = Math.min(parentClipRect.x + parentClipRect.width, myWorldClipRect.x + myWorldClipRect.width);
					float y1 = Math.min(parentClipRect.y + parentClipRect.height, myWorldClipRect.y + myWorldClipRect.height);
					// Rects that do not overlap leave nothing to draw: both sides are made negative,
					// so the area stays positive and descendants clip everything too.
					if (x1 <= x0 || y1 <= y0) {
						x1 = x0 - 1;
						y1 = y0 - 1;
					}
					myWorldClipRect.x = x0;
					myWorldClipRect.y = y0;
					myWorldClipRect.width = (x1 - x0);
					myWorldClipRect.height = (y1 - y0);
				}
			} else {
				if (myClipRect != null) {
					ActorSizer.localToGlobal(this, myClipRect, myWorldClipRect);
				} else {
					myWorldClipRect.x = 0;
					myWorldClipRect.y = 0;
					myWorldClipRect.width = 0;
					myWorldClipRect.height = 0;
				}
			}
		}

		myWorldClipRectOutOfDate = false;
	}

	protected void updateWorldVisible() {
		if (!myWorldVisibleOutOfDate) {
			return;
		}

		if (parent != null) {
			myWorldVisible = myIsVisible && parent.isWorldVisible();
		} else {
			myWorldVisible = myIsVisible;
		}

		myWorldVisibleOutOfDate = false;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

    public void setCustomTransform(float[] customTransform) {
        this.myCustomTransform = customTransform;
        customTransformUpdated();
    }

    public float[] getCustomTransform() {
        return myCustomTransform;
    }

    public void customTransformUpdated() {
        invalidateWorldTransform();
    }

    public void setAlpha(float value) {
		if (Math.abs(value - myAlpha) < EPS) {
			return;
		}

		myAlpha = value;
		invalidateWorldAlpha();
	}

	public float getAlpha() {
		return myAlpha;
	}

    public int getColor() {
        return myColor;
    }

    /**
     * The early return needs both an unchanged color and an existing transform, so the first call
     * always fills the transform. Example: 0xff8000 puts 1, 128/255 (about 0.502) and 0 into slots
     * 4, 5 and 6.
     */
    public void setColor(int value) {
        if (myColor == value && myColorTransform != null) {
            return;
        }

        myColor = value;

        float[] colorTransform = requestColorTransform();
        colorTransform[0] = 0;
        colorTransform[1] = 0;
        colorTransform[2] = 0;
        colorTransform[3] = 1;
        colorTransform[4] = ((myColor >> 16) & 0xff) / 255.0f;
        colorTransform[5] = ((myColor >> 8) & 0xff) / 255.0f;
        colorTransform[6] = (myColor & 0xff) / 255.0f;
        colorTransform[7] = 0;

        updateColorTransform();
    }

    /**
     * Applies the light value on top of whatever the transform already holds and does not reset it
     * first, unlike setColor.
     */
    public void setColorLight(int value) {
        float[] colorTransform = requestColorTransform();
        ColorTransforms.applyLight(colorTransform, value);

        updateColorTransform();
    }

    /**
     * Copies the values into the node's own array, so later changes to the caller's array have no
     * effect. Null drops the transform.
     */
    public void setColorTransform(float[] value) {
        if (value == null) {
            myColorTransform = null;
        } else {
            if (myColorTransform == null) {
                myColorTransform = ColorTransforms.create();
            }
            ColorTransforms.copy(value, myColorTransform);
        }

        updateColorTransform();
    }

	/**
	 * Only raises the flag; nothing in this class reads it, so updating is left to subclasses.
	 */
	public void invalidateColorTransform() {
		myColorTransformInvalid = true;
	}

	public void applyColorTransform() {
		updateColorTransform();
	}

	public float[] getColorTransform() {
		return myColorTransform;
	}

    public float[] getCompositeColorTransform() {
        return myCompositeColorTransform;
    }

    /**
     * Allocates the transform on first use, so it is never null for callers that go through here.
     */
    public float[] requestColorTransform() {
        if (myColorTransform == null) {
            myColorTransform = ColorTransforms.create();
        }
        return myColorTransform;
    }

    /**
     * Empty here; every color setter calls it so that subclasses can rebuild their derived color
     * state, such as the composite transform.
     */
    public void updateColorTransform() {
    }

	public Signal getOnAdded() {
		if (onAdded == null) {
			onAdded = new Signal();
		}

		return onAdded;
	}

	/**
	 * Runs before doAdded and the onAdded signal. The registration check throws with a list of
	 * every texture the owner holds, so an unregistered texture stops the add.
	 */
	public void afterAdded() {
        if (this instanceof DisplayObject2) {
            DisplayObject2 image = (DisplayObject2) this;
            if (image.getTexture() != null) {
                BaseTexture texture = image.getTexture().getTexture();
                // every texture must be registered with its owner before it is shown
                if (!texture.getOwner().contains(texture)) {
                    String textureReport = "";
                    ArrayList<BaseTexture> textures = texture.getOwner().getTextures();
                    int n = textures.size();
                    for (int i = 0; i < n; i++) {
                        BaseTexture t = textures.get(i);
                        textureReport += "texture, path=" + t.getPath() + ", hash=" + t.hashCode() + "\n";
                    }
                    String report = "texture is not registered, texture.path=" + texture.getPath() + ", disposed=" + texture.isDisposed() + ", baseTexture=" + texture.hashCode();
                    report += "\ntextures...\n" + textureReport;
                    throw new RuntimeException(report);
                }
            }
        }

		doAdded();

		if (onAdded != null) {
			onAdded.dispatch((Event) null);
		}
	}

	protected void doAdded() {
	}

	public Signal getOnRemoved() {
		if (onRemoved == null) {
			onRemoved = new Signal();
		}

		return onRemoved;
	}

	public Signal getOnWorldTransformChange() {
		if (onWorldTransformChange == null) {
			onWorldTransformChange = new Signal();
		}

		return onWorldTransformChange;
	}

	/**
	 * doRemoved runs before the onRemoved signal, the same order afterAdded uses.
	 */
	public void afterRemoved() {
		doRemoved();

		if (onRemoved != null) {
			onRemoved.dispatch((Event) null);
		}
	}

	protected void doRemoved() {
	}

    public void dragged() {
    }

    /**
     * Rebinding the thread also swaps the controller that setStage and updateTransform check
     * against.
     */
    public void setThread(Thread thread) {
        if (myThread == thread) {
            return;
        }

        myThread = thread;
        myThreadController = ThreadManager.forThread(myThread);
    }

    public Thread getThread() {
        return myThread;
    }

    public Signal getOnAddedToStage() {
        if (onAddedToStage == null) {
            onAddedToStage = new Signal();
        }

        return onAddedToStage;
    }

    public Signal getOnRemovedFromStage() {
        if (onRemovedFromStage == null) {
            onRemovedFromStage = new Signal();
        }

        return onRemovedFromStage;
    }
}
