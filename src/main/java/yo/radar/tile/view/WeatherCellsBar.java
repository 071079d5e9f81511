/*
 * Lays out a row of white-tinted weather icons, one ImageView per WeatherCell, in fixed-width
 * slots that start a double content margin in from the leading edge. setWeatherCells replaces the
 * child views and requests layout. onLayout then places the icons left to right, or right to left
 * in RTL, using cellWidth and cellHorizontalPadding set by the owner. The bar's measured height
 * equals cellWidth.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collections;
import java.util.List;

import yo.app.R;
import yo.lib.android.util.ViewUtils;

public class WeatherCellsBar extends ViewGroup {

    /**
     * Slot width in pixels until setCellWidth is called; it also serves as the bar's height and
     * each icon's height.
     */
    private int cellWidth = 48;
    private int cellHorizontalPadding;
    private List<WeatherCell> cells = Collections.emptyList();

    public WeatherCellsBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeatherCellsBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (cells.size() > 0) {
            int cellWidth = width / cells.size();
        }


        setMeasuredDimension(width, cellWidth);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int margin = getResources().getDimensionPixelSize(R.dimen.double_content_margin);
        // In RTL the leading edge is the right side, so childLeft starts at the bar's width before
        // the margin is applied in the layout direction.
        int childLeft = (ViewUtils.isRtl(this) ? right - left : 0)
                + ViewUtils.directionalSum(ViewUtils.isRtl(this), new int[]{margin});
        int childTop = getPaddingTop();

        if (getChildCount() == 0) {
            return;
        }

        if (cells.isEmpty()) {
            return;
        }


        // Half of the horizontal padding goes on each side inside an icon; for example, padding 10
        // gives 5 per side.
        int padding = Math.round(cellHorizontalPadding / 2);
        for (int i = 0; i < cells.size(); i++) {
            View childView = getChildAt(i);
            // cellRight is the far edge of this slot: childLeft moved by cellWidth plus
            // cellHorizontalPadding in the layout direction.
            int cellRight = ViewUtils.directionalSum(ViewUtils.isRtl(this), new int[]{cellWidth, cellHorizontalPadding}) + childLeft;

            // In RTL the far edge lies to the left, so the edges are swapped to give layout() a
            // left below its right. The swap also leaves childLeft on the far edge, where the next
            // icon starts, so only LTR needs the advance at the end of the loop.
            if (ViewUtils.isRtl(this)) {
                int tmp = cellRight;
                cellRight = childLeft;
                childLeft = tmp;
            }

            childView.layout(childLeft, childTop, cellRight, childTop + cellWidth);
            childView.setPadding(padding, childView.getPaddingTop(), padding, childView.getPaddingBottom());

            if (!ViewUtils.isRtl(this)) {
                childLeft = cellRight;
            }
        }
    }

    /**
     * Null is stored as an empty list so onMeasure and onLayout can always call size(). Children
     * are recreated on each call, and onLayout expects one child per cell in the same order.
     */
    public void setWeatherCells(List<WeatherCell> cells) {
        this.cells = cells == null ? Collections.<WeatherCell>emptyList() : cells;
        removeAllViews();

        if (cells == null || cells.isEmpty()) {
            return;
        }

        for (int i = 0; i < cells.size(); i++) {
            ImageView cellView = new ImageView(getContext());
            cellView.setColorFilter(Color.WHITE);
            cellView.setImageResource(cells.get(i).iconRes);
            cellView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            if (rs.lib.Logger.debugEnabled && cells.get(i).highlighted) {
                cellView.setBackgroundColor(0x5500ff00);
            }

            addView(cellView);
        }

        invalidate();
        requestLayout();
    }

    /**
     * Takes effect at the next measure and layout; no layout is requested here.
     */
    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setCellHorizontalPadding(int cellHorizontalPadding) {
        this.cellHorizontalPadding = cellHorizontalPadding;
    }

    public int getCellHorizontalPadding() {
        return cellHorizontalPadding;
    }
}
