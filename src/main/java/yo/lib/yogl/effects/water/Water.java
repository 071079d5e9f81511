/*
 * Builds a water area from a solid colored quad, a reflection box and up to two optional wave
 * sheets, one for water and one for the moon. The quad and reflection are added at construction,
 * and the sheets are added later through their setters. Layout stretches the quad and reflection
 * to the box size and puts each sheet's top at the bottom edge. The box's visibility and play
 * flags go to each sheet, both when the flags change and when a sheet is set.
 */
package yo.lib.yogl.effects.water;

import rs.lib.display.DisplayObject;
import rs.lib.display.Point2;
import rs.lib.display.ColoredQuad;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.RsBox;

/**
 * Wrapper for water
 */
public class Water extends RsBox {

    private WaveSheet myMoonWaveSheet;
    private RsBox myReflection;
    private ColoredQuad myColorSheetQuad = new ColoredQuad();
    private WaveSheet myWaveSheet;

    public Water() {

        myColorSheetQuad.setColor(0x007da8);
        myColorSheetQuad.name = "sheet_mc";
        addChild(myColorSheetQuad);

        myReflection = new RsBox();
        addChild(myReflection);

    }

    /**
     * Both wave sheets are disposed and cleared, so the null checks in the other overrides skip
     * them afterwards. The reflection box is only dereferenced.
     */
    @Override
    protected void doDispose() {
        if (myWaveSheet != null) {
            myWaveSheet.dispose();
            myWaveSheet = null;
        }
        if (myMoonWaveSheet != null) {
            myMoonWaveSheet.dispose();
            myMoonWaveSheet = null;
        }
        myReflection = null;
    }

    @Override
    protected void doContentVisible(boolean value) {
        // Visibility reaches the sheets as their enabled flag.
        if (myWaveSheet != null)
            myWaveSheet.setEnabled(value);
        if (myMoonWaveSheet != null)
            myMoonWaveSheet.setEnabled(value);
    }
    @Override
    protected void doContentPlay(boolean value) {
        if (myWaveSheet != null)
            myWaveSheet.play = value;
        if (myMoonWaveSheet != null)
            myMoonWaveSheet.play = value;
    }

    @Override
    protected void doLayout () {
        myColorSheetQuad.setSize(myWidth, myHeight);
        myReflection.setBounds(0,0, myWidth, myHeight);
        // A y equal to the height puts the sheet's top on the bottom edge. For example, with a
        // height of 300 the sheet sits at y 300.
        if (myWaveSheet != null)
            myWaveSheet.setY(myHeight);
        if (myMoonWaveSheet != null)
            myMoonWaveSheet.setY(myHeight);
    }

    /**
     * Moves the clip into the reflection box, keeping its on-screen position.
     */
    public void addClipToReflection(DisplayObject dobj) {
        // Finds the clip origin in global coordinates, then in this box's local ones. For example,
        // a clip at global (50, 400) in water placed at global (0, 300) with no scaling gets (50,
        // 100). This is correct for the reflection too, because layout keeps it at (0, 0) with the
        // same size.
        Point2 p = ActorSizer.globalToLocal(this, ActorSizer.localToGlobal(dobj, new Point2(0, 0)));
        dobj.setX(p.x);
        dobj.setY(p.y);
        myReflection.addChild(dobj);
    }

    public ColoredQuad getColorSheet() {
        return myColorSheetQuad;
    }

    public RsBox getReflection() {
        return myReflection;
    }

    /**
     * Set water wave sheet
     * @param ws water sheet
     */
    public void setWaveSheet(WaveSheet ws) {
        // Setting the current sheet again returns here, so the sheet is neither disposed nor added
        // twice.
        if (myWaveSheet == ws)
            return;
        // The replaced sheet is disposed, so it must not be set again later.
        if (myWaveSheet != null) {
            removeChild(myWaveSheet);
            myWaveSheet.dispose();
        }
        myWaveSheet = ws;
        if (ws == null)
            return;
        // The new sheet takes on the current visibility and play state. invalidate makes the next
        // layout place it at the bottom edge.
        ws.setEnabled(myIsContentVisible);
        ws.play = myIsContentPlay;
        addChild(ws);
        invalidate();
    }

    public WaveSheet getWaveSheet() {
        return myWaveSheet;
    }

    /**
     * Set moon wave sheet
     * @param ws water sheet
     */
    public void setMoonWaveSheet(WaveSheet ws) {
        // Passing null removes the current moon sheet and leaves the field null, so later layout
        // and state changes skip it.
        if (myMoonWaveSheet == ws)
            return;
        if (myMoonWaveSheet != null) {
            removeChild(myMoonWaveSheet);
        }
        myMoonWaveSheet = ws;
        if (ws == null)
            return;
        myMoonWaveSheet = ws;
        addChild(ws);
        ws.setEnabled(myIsContentVisible);
        ws.play = myIsContentPlay;
        invalidate();
    }

    public WaveSheet getMoonWaveSheet() {
        return myMoonWaveSheet;
    }

}
