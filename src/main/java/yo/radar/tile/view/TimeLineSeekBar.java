/*
 * Builds a time axis of labels above a labelled seek bar, with a row of weather icons. setValues
 * stores the cells and flags a rebuild. The next layout pass measures and places the fixed time
 * labels, because their placement depends on the seek bar's axis geometry. Seek bar callbacks then
 * move a floating label to the selected step. Progress from drags, label taps and raw touches goes
 * to one ProgressChangeListener. A single hidden label view, measureLabel, is reused to measure
 * every label's width before any visible label view is created.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import rs.lib.App;
import rs.lib.util.CollectionUtils;
import rs.lib.time.TimeFormat;
import rs.lib.time.TimeUtils;

import yo.app.R;
import yo.lib.android.util.ViewUtils;
import yo.radar.util.AppConfig;
import yo.radar.util.Logger;

public class TimeLineSeekBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    public static final String TAG = AppConfig.LOG_TAG + "::TimeLineSeekBar";

    private SeekBarWithLabel seekBar;
    private ViewGroup itemContainer;
    private WeatherCellsBar weatherCellsBar;

    private TextView measureLabel;
    /**
     * Floating label for the current progress. It is null when progress sits on the first, last or
     * highlighted cell, because those already have fixed labels.
     */
    private TimeMarker selectedMarker;
    /**
     * The list passed to setValues; updateSelection treats each progress value as an index into
     * this list.
     */
    private List<TimeCell> cells;
    /**
     * Fixed labels. The first cell's marker stays first and the last cell's marker stays last;
     * intermediate markers are inserted just before the marker that ends their span.
     */
    private List<TimeMarker> markers;
    /**
     * Pixel spans computed by buildMarkers, one per entry in markers and at the same index.
     */
    private List<ItemBounds> itemBounds;
    private ProgressChangeListener progressListener;
    /**
     * Set by setValues and cleared once onLayout has rebuilt the markers, so each new value list
     * causes one rebuild.
     */
    private boolean valuesChanged;
    /**
     * Index of the highlighted cell, found in buildMarkers; updateSelection shows no floating
     * label at this progress.
     */
    private int currentCellIndex;
    /**
     * Index into markers of the marker whose cell is highlighted; intermediate markers have no
     * cell and never match.
     */
    private int firstEnabledIndex;
    /**
     * Offset handed to TimeUtils.toLocal when intermediate labels are built.
     */
    private float timeZone;
    /**
     * Value 1 rounds intermediate label times to the hour; any other value keeps the exact time
     * read from the seek bar.
     */
    private int roundingMode = 1;

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    public SeekBarWithLabel getSeekBar() {
        return seekBar;
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_time_line_seekbar, this, true);

        seekBar = (SeekBarWithLabel) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(this);

        itemContainer = (ViewGroup) findViewById(R.id.time_line);

        weatherCellsBar = (WeatherCellsBar) findViewById(R.id.icons);
        // Gives the icon row the same side padding as the seek bar, so the icons line up with the
        // axis.
        weatherCellsBar.setPadding(seekBar.getPaddingLeft(), 0, seekBar.getPaddingRight(), 0);

        // used for measurement
        measureLabel = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
    }


    /**
     * Every progress change the seek bar reports moves the floating label before the listener is
     * told.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Logger.logVerbose(TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        updateSelection(progress);

        if (progressListener != null) {
            progressListener.onValueChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger.logVerbose(TAG, "onStartTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onTrackingStart(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.logVerbose(TAG, "onStopTrackingTouch: progress=%d", seekBar.getProgress());
        if (progressListener != null) {
            progressListener.onTrackingStop(seekBar);
        }
    }

    public void beginTracking() {
        seekBar.beginTracking();
    }

    public void endTracking() {
        seekBar.endTracking();
    }

    public WeatherCellsBar getWeatheCellsBar() {
        return weatherCellsBar;
    }


    /**
     * Tapping a fixed label jumps the seek bar to the progress under the label's centre. The
     * listener gets a user value change and then a tracking stop, as if a drag had ended there.
     * The tag holds the marker index and is used only for logging.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof TextView) {
            Integer posTag = (Integer) v.getTag();
            int xLeft = (int) ViewCompat.getX(v);
            // Example: a label at x 100 that is 60 px wide is taken as pointing at x 130.
            int xCenter = xLeft + v.getWidth() / 2;
            int progress = seekBar.getProgressForPosition(xCenter);
            Logger.logVerbose(TAG, "onClick: picked progress %d for timeline position %d", progress, posTag.intValue());
            seekBar.setProgress(progress);

            if (progressListener != null) {
                progressListener.onValueChanged(seekBar.getSeekBar(), progress, true);
                progressListener.onTrackingStop(seekBar.getSeekBar());
            }
        }
    }

    /**
     * Maps a raw screen touch to a progress value. A touch at or before the padded start clamps to
     * one end of the axis, and a touch at or past the axis width clamps to the other; the ends are
     * swapped in RTL. Only onValueChanged is sent, with no tracking stop.
     */
    public void seekToTouch(MotionEvent e) {
        int viewLoc[] = new int[2];
        seekBar.getSeekBar().getLocationOnScreen(viewLoc);

        int leftPadding = seekBar.getSeekBar().getPaddingLeft();

        int x;
        if (e.getRawX() <= viewLoc[0] + leftPadding) {
            x = ViewUtils.isRtl(this) ? seekBar.getAxisWidth() : 0;
        } else if (e.getRawX() >= viewLoc[0] + seekBar.getAxisWidth()) {
            x = ViewUtils.isRtl(this) ? 0 : seekBar.getAxisWidth();
        } else {
            if (ViewUtils.isRtl(this)) {
                // In RTL the offset is measured from the bar's right edge, which gives a negative
                // x; Math.abs below turns it into a distance.
                viewLoc[0] += seekBar.getSeekBar().getWidth();
            }
            x = Math.round(e.getRawX()) - viewLoc[0];
        }

        int progress = seekBar.getProgressForPosition(Math.abs(x));
        seekBar.setProgress(progress);

        if (progressListener != null) {
            progressListener.onValueChanged(seekBar.getSeekBar(), progress, true);
        }
    }

    public void setMax(int max) {
        seekBar.setMax(max);
    }

    public void setProgressChangeListener(ProgressChangeListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * The seek bar gets the cells at once, but the labels wait for the next layout because
     * measureMarker needs the axis size. buildMarkers reads the first, last and highlighted cells,
     * so the list needs at least one cell and one highlighted cell.
     */
    public void setValues(List<TimeCell> cells) {
        seekBar.setValues(cells);
        this.cells = cells;
        valuesChanged = true;

        requestLayout();
    }

    /**
     * Markers are rebuilt only on the first layout after setValues; later layout passes keep the
     * existing labels.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(!valuesChanged && itemContainer.getChildCount() == 0) return;

        if (valuesChanged) {
            buildMarkers();
            valuesChanged = false;
        }
    }

    /**
     * Starts from three fixed markers: the first cell at 0, the highlighted cell at its own
     * position and the last cell at 1. It then fills each of the two gaps with as many evenly
     * spaced labels as fit. The slot size is the width of a sample "99:99 AM" label plus the
     * content margin. Both gaps are measured between fixed markers only. Finally it caches each
     * marker's span and draws the labels.
     */
    private void buildMarkers() {
        List<TimeCell> cells = this.cells;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView itemTemplate = (TextView) inflater.inflate(R.layout.view_seekbar_label, this, false);
        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);

        List<TimeMarker> markers = new ArrayList<>();
        List<ItemBounds> itemBounds = new ArrayList<>();

        TimeCell first = cells.get(0);
        markers.add(new TimeMarker(0, first.label, first));

        currentCellIndex = CollectionUtils.findIndex(cells, new CollectionUtils.IndexPredicate<TimeCell>() {
            @Override
            protected boolean matches() {
                return ((TimeCell) item).highlighted;
            }
        });
        TimeCell current = cells.get(currentCellIndex);
        TimeCell last = cells.get(cells.size() - 1);
        markers.add(new TimeMarker(current.position, current.label, current));
        markers.add(new TimeMarker(1, last.label, last));

        // TimeMarker does not override equals, so the markers.indexOf(end) call in
        // addIntermediateMarkers finds these exact objects even after insertions.
        TimeMarker begin = markers.get(0);
        TimeMarker mid = markers.get(1);
        TimeMarker end = markers.get(2);

        this.markers = markers;

        measureLabel.setText("99:99 AM");
        measureLabel.measure(0, 0);
        int labelWidth = measureLabel.getMeasuredWidth() + margin;

        ItemBounds firstBounds = measureMarker(begin);
        ItemBounds secondBounds = measureMarker(mid);
        // Math.abs makes the gap a plain distance whichever way the spans run.
        float distBegMid = Math.abs(secondBounds.left - firstBounds.right);
        // Integer division rounds down. Example: a 120 px gap with a 50 px slot gives 2 labels; a
        // 40 px gap gives none.
        int cnt = Math.round(distBegMid) / labelWidth;
        if (cnt > 0) {
            addIntermediateMarkers(markers, cnt, begin, mid);
        }

        secondBounds = measureMarker(mid);
        ItemBounds thirdBounds = measureMarker(end);
        float distMidEnd = Math.abs(thirdBounds.left - secondBounds.right);
        cnt = Math.round(distMidEnd) / labelWidth;
        if (cnt > 0) {
            addIntermediateMarkers(markers, cnt, mid, end);
        }

        itemBounds.clear();
        for (TimeMarker marker : markers) {
            ItemBounds bounds = measureMarker(marker);
            itemBounds.add(bounds);
        }

        this.itemBounds = itemBounds;
        firstEnabledIndex = CollectionUtils.findIndex(this.markers, new CollectionUtils.IndexPredicate<TimeMarker>() {
            @Override
            protected boolean matches() {
                return ((TimeMarker) item).cell != null && ((TimeMarker) item).cell.highlighted;
            }
        });
        redrawItems();
    }

    /**
     * Splits the range between the positions of begin and end into cnt + 1 equal steps. A marker
     * goes at each inner step, inserted just before end, so the list stays in order. Example:
     * positions 0 and 0.5 with cnt 3 give a step of 0.125 and markers at 0.125, 0.25 and 0.375.
     * Each time is read from the seek bar at that position, and the marker's cell is null because
     * it matches no TimeCell.
     */
    private void addIntermediateMarkers(List<TimeMarker> markers, int cnt, TimeMarker begin, TimeMarker end) {
        float pos = begin.cell.position;
        float step = (end.cell.position - pos) / (cnt + 1);

        String label;
        long timeMillis;

        // The UTC calendar only adjusts the minute field; the time zone offset is applied
        // afterwards by TimeUtils.toLocal.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        for (int i = 1; i <= cnt; i++) {
            float markerPos = i * step + pos;

            timeMillis = seekBar.getValueAt(markerPos);

            if (roundingMode == 1) {
                cal.setTimeInMillis(timeMillis);
                int minutes = cal.get(Calendar.MINUTE);
                cal.set(Calendar.MINUTE, 0);
                // Only minutes above 30 round up. Example: 14:31 becomes 15:00 and 14:30 becomes
                // 14:00.
                if (minutes > 30) {
                    cal.add(Calendar.HOUR, 1);
                }

                timeMillis = TimeUtils.toLocal(cal.getTimeInMillis(), timeZone);
            }
            else {
                timeMillis = TimeUtils.toLocal(timeMillis, timeZone);
            }

            label = formatTime(timeMillis);
            markers.add(markers.indexOf(end), new TimeMarker(markerPos, label, null));
        }
    }

    /**
     * In 12-hour format a time on the full hour is built with formatTime, and from hour 12 on it
     * gets ":00" appended. All other times, and every time in 24-hour format, use formatClock.
     */
    public static final String formatTime(long timeMillis) {
        TimeFormat timeFormat = App.getInstance().getTimeFormat();
        boolean fullHours = !timeFormat.is24Hour() && TimeUtils.getMinute(timeMillis) == 0;
        String label;
        if (fullHours) {
            label = timeFormat.formatTime(timeMillis);
            if (TimeUtils.getHour(timeMillis) >= 12) {
                label += ":00";
            }
        } else {
            label = timeFormat.formatClock(timeMillis, false, false);
        }

        return label;
    }

    /**
     * Negative values throw at once. The update itself is posted to the seek bar, so it runs later
     * on the UI thread.
     */
    public void setProgress(final int progress) {
        if (progress < 0) {
            throw new RuntimeException("Invalid progress value " + progress);
        }

        seekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setProgress(progress);
            }
        });
    }

    /**
     * At the first, last and highlighted cells the floating label is cleared. Otherwise a floating
     * marker is placed at progress / (cells.size() - 1), for example 3 / 12 = 0.25 with 13 cells,
     * and given the seek bar's current label text.
     */
    private void updateSelection(int progress) {
        if (progress == 0 || progress == cells.size() - 1 || progress == currentCellIndex) {
            selectedMarker = null;
            redrawItems();
            return;
        }

        TimeCell cell = cells.get(progress);
        float pos = (float) progress / (cells.size() - 1);
        String label = seekBar.getLabelForProgress();
        selectedMarker = new TimeMarker(pos, label, cell);
        redrawItems();
    }

    /**
     * Rebuilds all label views from scratch. The floating label comes first, then each fixed label
     * whose span stays clear of the floating label by more than the content margin. Fixed labels
     * carry their marker index as tag and are clickable; the floating label is not. Nothing is
     * drawn until buildMarkers has filled itemBounds.
     */
    private void redrawItems() {
        itemContainer.removeAllViews();

        if (itemBounds == null || itemBounds.isEmpty()) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        ItemBounds selectedItemBounds = null;

        if (selectedMarker != null) {
            selectedItemBounds = measureMarker(selectedMarker);
            TextView selectedItemView = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            selectedItemView.setText(selectedMarker.label);

            ViewCompat.setTranslationX(selectedItemView, selectedItemBounds.left);
            if (rs.lib.Logger.debugEnabled) {
                selectedItemView.setBackgroundColor(0x55ff0000);
            }

            itemContainer.addView(selectedItemView);
        }

        int margin = getContext().getResources().getDimensionPixelSize(R.dimen.base_content_margin);

        for (int i = 0; i < itemBounds.size(); i++) {
            ItemBounds bounds = itemBounds.get(i);
            if (selectedItemBounds != null && overlaps(selectedItemBounds, bounds, margin)) continue;

            TextView itemView = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            itemView.setText(markers.get(i).label);
            itemView.setTag(i);
            itemView.setOnClickListener(this);

            ViewCompat.setTranslationX(itemView, bounds.left);

            itemContainer.addView(itemView);
        }
    }

    /**
     * Two spans count as overlapping unless one ends more than margin before the other starts.
     * Example: a at 100–150 and b at 160–200 with margin 8 gives 158 < 160, so no overlap; with
     * margin 12 they overlap.
     */
    private static boolean overlaps(ItemBounds a, ItemBounds b, int margin) {
        return !(a.right + margin < b.left || a.left - margin > b.right);
    }

    /**
     * Computes a label's pixel span centred on its point on the axis. It combines the axis start,
     * position times axis width and minus half the label width through ViewUtils.directionalSum so
     * RTL is handled. Positions exactly 0 and 1 skip the multiplication. Example: axis start 16,
     * axis width 400, position 0.25 and a 60 px label give the terms 16, 100 and -30.
     */
    private ItemBounds measureMarker(TimeMarker marker) {
        measureLabel.setText(marker.label);
        measureLabel.measure(0, 0);
        int labelWidth = measureLabel.getMeasuredWidth();
        int halfLabelWidth = labelWidth / 2;

        int axisStart = seekBar.getAxisStart();
        int axisEnd = seekBar.getAxisWidth();

        int posLeft;
        if (marker.position == 0) {
            posLeft = ViewUtils.directionalSum(ViewUtils.isRtl(this), new int[]{axisStart, -halfLabelWidth});
        } else if (marker.position == 1) {
            posLeft = ViewUtils.directionalSum(ViewUtils.isRtl(this), new int[]{axisStart, axisEnd, -halfLabelWidth});
        } else {
            int offset = Math.round(marker.position * axisEnd);
            posLeft = ViewUtils.directionalSum(ViewUtils.isRtl(this), new int[]{axisStart, offset, -halfLabelWidth});
        }

        ItemBounds bounds = new ItemBounds();
        bounds.left = posLeft;
        bounds.right = ViewUtils.directionalAdd(ViewUtils.isRtl(this), Math.abs(bounds.left), labelWidth);
        return bounds;
    }

    /**
     * A label to draw at a fractional axis position; cell is null for markers made by
     * addIntermediateMarkers.
     */
    private static class TimeMarker {
        public float position;
        public String label;
        @Nullable
        public TimeCell cell;

        public TimeMarker(float position, String label, @Nullable TimeCell cell) {
            this.position = position;
            this.label = label;
            this.cell = cell;
        }
    }

    /**
     * Horizontal pixel span of a label within the container; left becomes the view's translationX,
     * and both ends feed overlaps.
     */
    private static class ItemBounds {
        public float left;
        public float right;
    }

    /**
     * onValueChanged fires for drags, label taps and seekToTouch; onTrackingStop also follows a
     * label tap.
     */
    public interface ProgressChangeListener {
        void onValueChanged(SeekBar seekBar, int progress, boolean fromUser);
        void onTrackingStart(SeekBar seekBar);
        void onTrackingStop(SeekBar seekBar);
    }

    /**
     * Affects only markers built afterwards, since intermediate labels are computed in
     * buildMarkers.
     */
    public void setRoundingMode(int roundingMode) {
        this.roundingMode = roundingMode;
    }

    /**
     * Like setRoundingMode, this applies only to labels built by the next buildMarkers.
     */
    public void setTimeZone(float timeZone) {
        this.timeZone = timeZone;
    }

    public float getTimeZone() {
        return timeZone;
    }
}
