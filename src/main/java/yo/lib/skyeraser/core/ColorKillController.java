/*
 * Turns a tap on the photo into a color-erase pass that fills a mask bitmap, and keeps PNG
 * snapshots of earlier masks for undo. The tap's pixel color is sampled on the thread delivering
 * touches. Messages then pass the photo to the eraser on the thread that built the controller,
 * fill and compress the mask on a private worker thread, and report the end back on the building
 * thread. mask, maskBytes and the undo stack are shared across these threads. maskReady stays
 * closed while a compression runs; undo, reset and reloadMask wait on it, as does prepareMask when
 * a mask exists.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.core.bitmap.BitmapAllocationHelper;
import yo.lib.skyeraser.util.EraserLog;

/**
 * Takes care of the main logic of color eraser.
 */
public class ColorKillController implements Handler.Callback {
    private static final String TAG = "ColorKillController";
    private static final int MESSAGE_START_COLOR_KILL = 2;
    private static final int MESSAGE_PREPARE_DATA = 3;
    private static final int MESSAGE_FINISH_COLOR_KILL = 4;

    private DrawingView view;
    private Bitmap mask;
    private RectF bounds;
    private boolean preparing;
    private ColorKiller colorKiller;
    private boolean touching;
    private long lastTouchTime = 0;
    private float lastX = 0;
    private float lastY = 0;
    /**
     * uiHandler uses the constructing thread's looper and workerHandler a private HandlerThread;
     * both deliver to handleMessage.
     */
    private Handler workerHandler, uiHandler;
    private ColorKillListener listener;
    /**
     * PNG bytes of earlier masks, oldest first; undo pops the newest.
     */
    private List<byte[]> maskStack = new ArrayList<>();
    private ColorSample pendingSample;
    private byte[] maskBytes;
    /**
     * Opened at construction so the first wait returns at once.
     */
    private ConditionVariable maskReady;

    public ColorKillController(DrawingView dv) {
        view = dv;
        colorKiller = new ColorKiller(view.getMaskColor());
        HandlerThread handlerThread = new HandlerThread("ColorKillController handler thread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        workerHandler = new Handler(looper, this);
        uiHandler = new Handler(this);
        maskReady = new ConditionVariable();
        maskReady.open();
    }

    public void updateBounds() {
        Bitmap bmp = view.getPhoto();
        bounds = new RectF(0, 0, bmp.getWidth(), bmp.getHeight());
    }

    public void release() {
        // Afterwards workerHandler and colorKiller are null, so the controller must not process
        // another tap.
        workerHandler.getLooper().quit();
        workerHandler = null;
        colorKiller.release();
        colorKiller = null;
        BitmapAllocationHelper.recycleBitmap(mask);
        mask = null;
        if (!maskStack.isEmpty()) {
            maskStack.clear();
        }
    }

    public void undo() {
        EraserLog.d(TAG, "undo: stack size %d", maskStack.size());
        if (mask == null) {
            EraserLog.d(TAG, "undo: nothing to do");
            return;
        }
        maskReady.block();
        BitmapAllocationHelper.recycleBitmap(mask);
        mask = null;
        // Example: after two color kills the stack holds the first kill's bytes; one undo decodes
        // them into mask, and a second finds the stack empty and leaves no mask.
        if (maskStack.isEmpty()) {
            maskBytes = null;
            return;
        }
        long time = System.currentTimeMillis();
        maskBytes = maskStack.remove(maskStack.size() - 1);
        mask = BitmapAllocationHelper.decodeBitmap(maskBytes);
        EraserLog.d(TAG, "undo: restoring from stack time %d ms", System.currentTimeMillis() - time);
    }

    private void startColorKill(int x,int y) {
        EraserLog.d(TAG, "onStartColorKill: x=%d, y=%d",x,y);
        if (listener != null) listener.onColorKillStart();
        pendingSample = new ColorSample();
        pendingSample.color = view.getPhoto().getPixel(x, y);
        pendingSample.x = x;
        pendingSample.y = y;
        // The sample travels in a field, not in the message, so a second tap before PREPARE_DATA
        // runs replaces it.
        uiHandler.obtainMessage(MESSAGE_START_COLOR_KILL).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        EraserLog.v(TAG, "handleMessage: %s", msg);
        int what = msg.what;
        switch (what) {
            case MESSAGE_START_COLOR_KILL: {
                colorKiller.setPhoto(view.getPhoto());
                workerHandler.obtainMessage(MESSAGE_PREPARE_DATA).sendToTarget();
                break;
            }
            case MESSAGE_PREPARE_DATA: {
                // This case runs on the worker, so onMaskPrepared is called off the constructing
                // thread.
                prepareMask();
                colorKiller.setMask(mask);
                colorKiller.setColor(pendingSample.color);
                colorKiller.killColor(pendingSample.x, pendingSample.y);
                // compressAsync posts to the front of the queue, so the compression runs right
                // after this message.
                compressAsync();
                if (listener != null) listener.onMaskPrepared();
                uiHandler.obtainMessage(MESSAGE_FINISH_COLOR_KILL).sendToTarget();
                break;
            }
            case MESSAGE_FINISH_COLOR_KILL: {
                onColorKillFinished();
                break;
            }
        }
        return true;
    }

    private byte[] waitMaskBytes() {
        maskReady.block();
        return maskBytes;
    }

    private void compressAsync() {
        EraserLog.d(TAG, "compressAsync:");
        // Closing before the post makes any later waitMaskBytes wait for the new bytes instead of
        // reading the old ones.
        maskReady.close();
        workerHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                compressMask();
                maskReady.open();
            }
        });
    }

    private void compressMask() {
        EraserLog.v(TAG, "compressMask: ...");
        long startTime = System.currentTimeMillis();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        mask.compress(Bitmap.CompressFormat.PNG, 100, os);
        maskBytes = os.toByteArray();
        EraserLog.v(TAG, "compressMask: finished in %d ms", System.currentTimeMillis() - startTime);
    }

    private void prepareMask() {
        preparing = true;
        if (mask != null) {
            // These are the bytes of the mask as it was before this pass, so undo can return to
            // it; the wait ensures the previous compression has finished.
            maskStack.add(waitMaskBytes());
            EraserLog.d(TAG, "prepareMask: saving mask to stack. Stack size %d", maskStack.size());
        }
        if (mask == null) {
            mask = BitmapAllocationHelper.createBitmapLike(view.getPhoto());
            maskBytes = null;
        }
        preparing = false;
    }

    public void onTouch(MotionEvent event, float x, float y) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            recordTouch(System.currentTimeMillis(), x, y);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            final float absX = lastX;
            final float absY = lastY;
            // The point tested is the last recorded one, not the release position; updateBounds
            // must have run before the first ACTION_UP.
            if (touching && bounds.contains(absX, absY)) {
                startColorKill((int) absX, (int) absY );
            }
            touching = false;
        } else {
            // Moves update the recorded point at most every 250 ms, so the point used on release
            // can lag behind the finger.
            if (System.currentTimeMillis() - lastTouchTime >= 250L) {
                recordTouch(System.currentTimeMillis(), x, y);
            }
        }
        view.invalidate();
    }

    private void recordTouch(long time, float x, float y) {
        lastTouchTime = time;
        lastX = x;
        lastY = y;
    }

    private void onColorKillFinished() {
        EraserLog.d(TAG, "onColorKillFinished");
        if (listener != null) listener.onColorKillEnd();
    }

    public void cancelTouch() {
        touching = false;
    }

    public void setListener(ColorKillListener l) {
        listener = l;
    }

    public Bitmap getMask() {
        return mask;
    }

    public void reloadMask() {
        // Replaces mask with a fresh decode of the last compressed bytes; with no bytes, the
        // current mask stays.
        byte[] maskBytes = waitMaskBytes();
        boolean hasMask = maskBytes != null;
        EraserLog.d(TAG, "reloadMask: hasMask=%b", hasMask);
        if (!hasMask) return;
        BitmapAllocationHelper.recycleBitmap(mask);
        mask = BitmapAllocationHelper.decodeBitmap(maskBytes);
    }

    public void reset() {
        EraserLog.d(TAG, "reset");
        // Waiting keeps a running compression from writing maskBytes after it is cleared.
        maskReady.block();
        BitmapAllocationHelper.recycleBitmap(mask);
        mask = null;
        maskBytes = null;
        maskStack.clear();
    }

    public boolean hasMask() {
        return mask != null;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }

    public void clearStack() {
        maskStack.clear();
    }

    private class ColorSample {
        int color;
        int x;
        int y;
    }

    public static interface ColorKillListener {
        void onColorKillStart();

        void onColorKillEnd();

        void onMaskPrepared();
    }
}
