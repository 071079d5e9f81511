/*
 * Assembles the widget's RemoteViews from three rows: forecast cells, time-bar cells and an
 * optional extra cell. Callers add cells to the lists, which persist across renders until
 * clearCells. createRemoteViews then inflates the container layout, empties each row and appends
 * each cell's own RemoteViews in insertion order. Build times are logged when debug logging is on.
 */
package yo.widget.forecast.cell;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import rs.lib.App;
import rs.lib.Logger;

import yo.app.R;

public class ForecastContainer extends ForecastCellBase {
    private Context appContext;
    private ForecastCellBase additionalCell;
    @LayoutRes
    private int containerLayoutRes;
    private List<ForecastCellBase> forecastCells = new ArrayList<>();
    private List<ForecastCellBase> timeBarCells = new ArrayList<>();
    private boolean timeBarVisible;

    public ForecastContainer() {
        appContext = App.getInstance().getContext();
    }

    @Override
    public RemoteViews createRemoteViews() {
        long startMs = System.currentTimeMillis();
        RemoteViews rv = new RemoteViews(appContext.getPackageName(), containerLayoutRes);
        // Rows are emptied first so that each holds only the cells appended below, not any
        // children the layout declares.
        rv.removeAllViews(R.id.forecast_row1);
        rv.removeAllViews(R.id.timeBar_row);
        rv.removeAllViews(R.id.additional_row);
        Logger.logFormatted("ForecastContainerView", "getRemoteViews: dayCellCount=%d", forecastCells.size());

        for (int i = 0; i < forecastCells.size(); i++) {
            ForecastCellBase cell = forecastCells.get(i);
            RemoteViews cellRv = cell.createRemoteViews();
            rv.addView(R.id.forecast_row1, cellRv);
        }
        // A hidden time bar is set to GONE, but its cells are still built and added.
        rv.setViewVisibility(R.id.timeBar_row, timeBarVisible ? View.VISIBLE : View.GONE);
        for (int i = 0; i < timeBarCells.size(); i++) {
            ForecastCellBase cell = timeBarCells.get(i);
            RemoteViews cellRv = cell.createRemoteViews();
            rv.addView(R.id.timeBar_row, cellRv);
        }

        boolean haveAdditionalCell = additionalCell != null;
        // The extra row collapses with GONE when no additional cell is set.
        rv.setViewVisibility(R.id.additional_row, haveAdditionalCell ? View.VISIBLE : View.GONE);
        if (haveAdditionalCell) {
            RemoteViews cellRv = additionalCell.createRemoteViews();
            rv.addView(R.id.additional_row, cellRv);
        }
        if (Logger.debugEnabled) {
            Logger.logFormatted("ForecastContainerView", "getRemoteViews: day cells finished in %d ms",
                    System.currentTimeMillis() - startMs);
        }

        if (Logger.debugEnabled) {
            Logger.logFormatted("ForecastContainerView", "getRemoteViews: finished in %d ms",
                    System.currentTimeMillis() - startMs);
        }
        return rv;
    }

    @Override
    public void setLayoutRes(int value) {
        containerLayoutRes = value;
    }

    public void addForecastCell(ForecastCellBase cell) {
        forecastCells.add(cell);
    }

    public void addTimeBarCell(ForecastCellBase cell) {
        timeBarCells.add(cell);
    }

    /**
     * Clears the forecast and time-bar cells but not additionalCell, which stays until
     * setAdditionalCell(null).
     */
    public void clearCells() {
        forecastCells.clear();
        timeBarCells.clear();
    }

    public void setTimeBarVisible(boolean value) {
        timeBarVisible = value;
    }

    public void setAdditionalCell(ForecastCellBase value) {
        additionalCell = value;
    }
}
