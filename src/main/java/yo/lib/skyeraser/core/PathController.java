/*
 * Records freehand touch strokes over a photo and renders them as red marks (pen type 1) or
 * erasing strokes (pen type 2). Touch events grow one live Path. Finger-up commits it as a
 * PathRecord holding its own copies of the path and paint, unless it misses the photo rectangle.
 * The pen type set by setPenType reconfigures the shared strokePaint, and each record snapshots
 * it. drawResult later replays every record into a buffer, clips that buffer with a mask and
 * composites it onto the destination. getRedPathLength sums the red strokes into one size figure.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import yo.lib.skyeraser.util.EraserLog;

public class PathController {
    private static final String TAG = "PathController";
    private final DrawingView view;
    private final Path path;
    private final Paint strokePaint;
    private final Paint srcPaint;
    private final Paint maskPaint;
    private final Paint tempPaint;
    private final PorterDuffXfermode srcXfermode;
    private final Canvas scratchCanvas;
    /**
     * Committed strokes in drawing order; the last entry is the one removed by undo and
     * popPathRecord and returned by getLastPath.
     */
    private List<PathRecord> paths = new ArrayList<PathRecord>();
    private PathListener listener;
    /**
     * Only 1 and 2 change the paint in setPenType; any other value is stored but leaves
     * strokePaint as it was.
     */
    private int penType;

    /**
     * Snapshot of one finished stroke; the paint is a copy, so later pen or width changes never
     * alter strokes already committed.
     */
    public static class PathRecord {
        Path path;
        public Paint paint;
        public int penType;
    }

    public interface PathListener {
        void onPathStarted();

        void onPathCommitted();
    }

    public PathController(DrawingView view) {
        this.view = view;
        this.path = new Path();

        srcPaint = new Paint();
        srcPaint.setStyle(Paint.Style.STROKE);
        srcPaint.setStrokeJoin(Paint.Join.ROUND);
        srcPaint.setStrokeCap(Paint.Cap.ROUND);
        srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        srcPaint.setAntiAlias(false);

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        strokePaint.setAntiAlias(false);

        maskPaint = new Paint();
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        tempPaint = new Paint();
        srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
        new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        scratchCanvas = new Canvas();
    }

    public boolean onTouchEvent(MotionEvent event, float x, float y) {
        float strokeWidth = view.getPenStrokeWidth();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.onPathStarted();
                path.moveTo(x, y);
                // A moveTo alone leaves Path.isEmpty() true. The tiny segment makes a tap without
                // movement non-empty, so it is committed and drawn as a round-capped dot.
                path.rLineTo(0.1f, 0.1f);
                // Width is read once per stroke, so changing the pen size mid-stroke only affects
                // the next stroke.
                strokePaint.setStrokeWidth(strokeWidth);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (path.isEmpty())
                    break;
                boolean isInBounds = isPathInBounds();
                // An off-photo stroke is not saved and is dropped; committed strokes stay.
                if (!isInBounds) {
                    EraserLog.info(TAG, "onTouchEvent: skipping path cause out of rect.");
                    path.reset();
                    break;
                }
                savePath();

                if (listener != null && isInBounds)
                    listener.onPathCommitted();
                path.reset();
                break;
            default:
                // Other actions, such as ACTION_CANCEL, are not consumed and leave the live path
                // unchanged; call cancel() to discard it.
                return false;
        }

        return true;
    }

    public void popPathRecord() {
        EraserLog.info(TAG, "popPathRecord");
        if (paths.isEmpty())
            return;
        paths.remove(paths.size() - 1);
    }

    private void savePath() {
        EraserLog.debug(TAG, "onSavePath");
        PathRecord pr = new PathRecord();
        pr.path = new Path(path);
        pr.paint = new Paint(strokePaint);
        pr.penType = penType;

        paths.add(pr);
        path.reset();
    }

    /**
     * Example: padding (10, 20) and a 100x50 photo give the rectangle (10,20)-(110,70). A stroke
     * bounded by (0,0)-(5,5) misses it and is dropped, while any overlap at all keeps the whole
     * stroke.
     */
    private boolean isPathInBounds() {
        RectF pathBounds = new RectF();
        path.computeBounds(pathBounds, false);

        RectF photoBounds = new RectF(view.getPaddingX(), view.getPaddingY(), view.getPaddingX()
                + view.getPhoto().getWidth(), view.getPaddingY()
                + view.getPhoto().getHeight());

        // intersect also shrinks photoBounds to the overlap; only the boolean result is used.
        return photoBounds.intersect(pathBounds);
    }

    public void drawPaths(Canvas canvas) {
        canvas.drawPath(path, strokePaint);
        for (PathRecord pr : paths) {
            canvas.drawPath(pr.path, pr.paint);
        }
    }

    public void drawCurrentPath(Canvas canvas) {
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Requires at least one committed stroke; on an empty list get(-1) throws
     * IndexOutOfBoundsException.
     */
    public void drawLastPath(Canvas canvas) {
        PathRecord pr = paths.get(paths.size() - 1);
        canvas.drawPath(pr.path, pr.paint);
    }

    public void drawMaskedPath(Canvas canvas, Bitmap mask) {
        tempPaint.set(strokePaint);
        // SRC replaces destination pixels, alpha included, instead of blending, so an erase
        // stroke's transparent colour actually clears pixels.
        tempPaint.setXfermode(srcXfermode);
        canvas.drawPath(path, tempPaint);

        if (penType == 1)
            canvas.drawBitmap(mask, 0, 0, maskPaint);
    }

    public void cancel() {
        EraserLog.info(TAG, "cancel");
        path.reset();
    }

    public void setListener(PathListener listener) {
        this.listener = listener;
    }

    public void undo() {
        EraserLog.info(TAG, "undo: stack size %d", paths.size());
        if (paths.isEmpty()) {
            EraserLog.info(TAG, "undo: nothing to do");
            return;
        }
        paths.remove(paths.size() - 1);
    }

    public void setPenType(int type) {
        EraserLog.info(TAG, "setPenType: type=%d", type);
        this.penType = type;

        switch (penType) {
            case 1:
                strokePaint.setColor(0xFFDC0000);
                // SRC_ATOP paints only over pixels that already have alpha.
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                break;
            case 2:
                strokePaint.setColor(0x00000000);
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                break;
        }
    }

    public void drawResult(Canvas dstCanvas, Bitmap buffer, Bitmap mask) {
        EraserLog.info(TAG, "drawResult");
        // Clearing first is needed because strokes are drawn with SRC and the mask pass multiplies
        // whatever is already in the buffer.
        buffer.eraseColor(0x00000000);
        Canvas bufferCanvas = new Canvas(buffer);

        Paint tempPaint = new Paint();
        PorterDuffXfermode srcXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC);

        for (PathRecord pr : paths) {
            tempPaint.set(pr.paint);
            tempPaint.setXfermode(srcXfermode);
            // With SRC, a later erase stroke overwrites earlier red pixels in the buffer with
            // transparency, so draw order decides what survives.
            bufferCanvas.drawPath(pr.path, tempPaint);
            if (pr.penType == 2)
                dstCanvas.drawPath(pr.path, pr.paint);
        }
        bufferCanvas.drawBitmap(mask, 0, 0, maskPaint);
        // A null paint means plain SRC_OVER, so the masked red marks are laid on top of the
        // destination. Buffer, mask and destination are assumed to share the same origin.
        dstCanvas.drawBitmap(buffer, 0, 0, null);
    }

    public void reset() {
        EraserLog.info(TAG, "reset");
        paths.clear();
        path.reset();
    }

    /**
     * Same non-empty precondition as drawLastPath.
     */
    public PathRecord getLastPath() {
        return paths.get(paths.size() - 1);
    }

    public int getRedPathLength() {
        EraserLog.debug(TAG, "getRedPathLength: stack size=%d", paths.size());

        if (paths.isEmpty())
            return 0;

        int result = 0;
        PathRecord pr = null;
        List<PathRecord> paths = this.paths;

        for (int i = 0; i < paths.size(); i++) {
            pr = paths.get(i);
            if (pr.penType != 1)
                continue;

            Path path = pr.path;
            Paint paint = pr.paint;
            float width = paint.getStrokeWidth();

            PathMeasure pm = new PathMeasure(path, false);
            float pathLength = pm.getLength();

            // Each red stroke adds its width, then its measured length, truncating to int after
            // each addition. Example: widths 20 with lengths 100.7 and 0.14 give (int)20.0 = 20,
            // then (int)120.7 = 120, then (int)140.0 = 140, then (int)140.14 = 140.
            result = (int) (result + width);
            if (pathLength > 0)
                result = (int) (result + pathLength);
        }
        EraserLog.debug(TAG, "getRedPathLength: result=%d", result);
        return result;
    }

    /**
     * True between ACTION_DOWN and the commit, drop or cancel of that stroke.
     */
    public boolean hasCurrentPath() {
        return !path.isEmpty();
    }

    public int getPenType() {
        return penType;
    }

    public void clearPaths() {
        paths.clear();
    }
}
