/*
 * Paints the cells of a balloon body with randomly chosen color schemes. The body is treated as a
 * grid of 5 rows by 9 cells, named "p<row>_<cell>" (counted from 1) under body_mc; each fill
 * helper walks that grid, skips any cell that is missing and calls setColor. randomiseBalloon is
 * the public entry: it decides whether the sign is shown, then draws a random number to choose
 * among rainbow, flag, stripe and solid schemes. Only the flag painter reads the stage model, to
 * check the location and locale.
 */
package yo.lib.yogl.stage.landscape.parts.balloon;

import rs.lib.Logger;
import rs.lib.color.ColorUtil;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.locale.RsLocale;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.model.YoStageModel;

public class BalloonFactory {

    /**
     * Read only by paintRandomFlag.
     */
    private final YoStageModel myStageModel;

    /** The red. */
    private static final int PASTEL_RED = 0xdc6569;
    
    /** The blue. */
    private static final int PASTEL_BLUE = 0x1d89d5;

    /** The yellow. */
    private static final int PASTEL_YELLOW = 0xf6ea38;

    /** The green. */
    private static final int PASTEL_GREEN = 0x69b24c;

    /** The orange. */
    private static final int PASTEL_ORANGE = 0xfeaa42;

    /** The purple. */
    private static final int PASTEL_PURPLE = 0x8b75a5;

    /** The black. */
    private static final int PASTEL_BLACK = 0x3f3f3f;

    /** The white. */
    private static final int WHITE = 0xffffff;

    /** The Constant SOLID_COLORS. */
    private static final int[] SOLID_COLORS = { PASTEL_BLUE, PASTEL_RED,
            PASTEL_GREEN, WHITE, PASTEL_PURPLE, PASTEL_ORANGE };

    /** The Constant PAIR_PATTERNS. */
    private static final Object[] PAIR_PATTERNS = {
        new int[] {PASTEL_ORANGE, WHITE}, 
        new int[] {PASTEL_GREEN, ColorUtil.shade(PASTEL_GREEN, 0.2f)},
        new int[] {PASTEL_BLUE, ColorUtil.shade(PASTEL_BLUE, 0.2f)}, 
        new int[] {PASTEL_RED, ColorUtil.shade(PASTEL_RED, 0.2f)},
        new int[] {PASTEL_BLUE, PASTEL_RED}, 
        new int[] {PASTEL_RED, WHITE} };

    /** The Constant CROSS. */
    private static final int[][] CROSS = {
        { 0, 0, 0, 1, 1, 0, 0, 0, 0 },
        { 0, 0, 0, 1, 1, 0, 0, 0, 0 }, 
        { 1, 1, 1, 1, 1, 1, 1, 1, 1 },
            { 0, 0, 0, 1, 1, 0, 0, 0, 0 }, 
            { 0, 0, 0, 1, 1, 0, 0, 0, 0 } };

    /** The Constant INDEX_RUSSIA. */
    private static final int INDEX_RUSSIA = 5;
    
    /**
     * Instantiates a new balloon factory.
     * 
     * @param stageModel the stage model
     */
    public BalloonFactory( YoStageModel stageModel ) {    	
        myStageModel = stageModel;
    }
    
    /**
     * Paint solid.
     * 
     * @param balloonLayout the balloon layout
     */
    private static void paintSolid( DisplayObjectContainer balloonLayout ) {
        // With a one-color array, every index modulo 1 is 0, so each cell gets the same color.
        fillStripes( balloonLayout,
                new int[] { RandomUtil.pickRandomInt( SOLID_COLORS) }, false );

    }

    /**
     * Paint stripes.
     * 
     * @param balloonLayout the balloon layout
     */
    private static void paintStripes( DisplayObjectContainer balloonLayout ) {
        // A random pair is picked, then orientation and starting offset are randomised too.
        fillStripes( balloonLayout, (int[])RandomUtil.pickRandom( PAIR_PATTERNS ),
                Math.random() < 0.5, true );
    }

    /**
     * Paint rainbow stripes.
     * 
     * @param balloonLayout the balloon layout
     */
    private static void paintRainbowStripes( DisplayObjectContainer balloonLayout ) {
        fillStripes( balloonLayout, new int[] { PASTEL_RED, PASTEL_ORANGE,
                PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE },
                Math.random() < 0.5, true );
    }

    /**
     * Paint rainbow squares.
     * 
     * @param balloonLayout the balloon layout
     */
    private static void paintRainbowSquares( DisplayObjectContainer balloonLayout ) {
        fillRandomCells( balloonLayout, new int[] { PASTEL_RED, PASTEL_ORANGE,
                PASTEL_YELLOW, PASTEL_GREEN, PASTEL_BLUE, PASTEL_PURPLE } );
    }

    /**
     * Fill usa.
     * 
     * @param balloonLayout the balloon layout
     */
    private static void fillUsa( DisplayObjectContainer balloonLayout ) {
        // The first two rows take one color; in rows 3–5, cells with an even zero-based index are
        // white and the others a second color, so p3_1 is white and p3_2 is not.
        DisplayObjectContainer balloon = (DisplayObjectContainer)balloonLayout.getChildByName( "body_mc" );
        for (int h = 0; h < 5; h++) {
            for (int i = 0; i < 9; i++) {
            	DisplayObject p = balloon.getChildByName(
                        "p" + ( h + 1 ) + "_" + (i + 1) );

            	if (p == null) {
            		continue;
            	}
            	
                int c = 0x0263b4;
                if ( h > 1 ) {
                    c = 0xdd2853;
                    if ( i % 2 == 0 ) {
                        c = WHITE;
                    }
                }
                p.setColor( c );

            }
        }
    }

    private static void fillMatrix( DisplayObjectContainer balloonLayout,  int[][] shape, int odd,
			int even ) {
    	// shape must have at least 5 rows of at least 9 entries, or indexing fails.
    	final int RING_SIZE = 9;
    	final int ROW_COUNT = 5;
    	DisplayObjectContainer balloon = (DisplayObjectContainer)balloonLayout.getChildByName( "body_mc" );
        for (int h = 0; h < ROW_COUNT; h++) {
        	int[] row = shape[h];
            for (int i = 0; i < RING_SIZE; i++) {
            	DisplayObject p = balloon.getChildByName(
                        "p" + ( h + 1 ) + "_" + (i + 1) );
            	if (p == null) {
            		continue;
            	}
            	int c = row[i] == 1 ? odd : even;
            	p.setColor( c );
            }
        }

        
	}

	/**
     * Fill stripes.
     * 
     * @param balloonLayout the balloon layout
     * @param colors the colors
     * @param vertical the vertical
     */
    private static void fillStripes( DisplayObjectContainer balloonLayout, int[] colors,
            boolean vertical ) {
        fillStripes( balloonLayout, colors, vertical, false );
    }

    /**
     * Fill stripes.
     * 
     * @param balloonLayout the balloon layout
     * @param colors the colors
     * @param vertical the vertical
     * @param randomise the randomise
     */
    private static void fillStripes( DisplayObjectContainer balloonLayout, int[] colors,
            boolean vertical, boolean randomise ) {
    	final int RING_SIZE = 9;
    	final int ROW_COUNT = 5;
        // offset rotates the palette; for example, two colors with offset 1 start the pattern at
        // colors[1].
        int offset = randomise ? (int) Math.floor( Math.random()
                * colors.length ) : 0;
        DisplayObjectContainer balloon = (DisplayObjectContainer)balloonLayout.getChildByName( "body_mc" );
        for (int h = 0; h < ROW_COUNT; h++) {
            for (int i = 0; i < RING_SIZE; i++) {
            	DisplayObject p = balloon.getChildByName(
                        "p" + ( h + 1 ) + "_" + (i + 1) );
                if (p == null) {
                	continue;
                }
            	
                // vertical picks the color by row, giving each of the 5 rows one color; otherwise
                // it picks by position around the 9-cell ring. For example, two colors make
                // alternating cells, and a 9-color array gives each cell its own entry.
                int d = vertical ? h : i;
                d += offset;
                // Wraps the index around the palette; colors must not be empty, or the modulo
                // divides by zero.
                d = d % colors.length;

                int c = colors[d];
                p.setColor( c );

            }
        }
    }

    /**
     * Fill random cells.
     * 
     * @param balloonLayout the balloon layout
     * @param colors the colors
     */
    private static void fillRandomCells( DisplayObjectContainer balloonLayout, int[] colors ) {
    	final int RING_SIZE = 9;
    	final int ROW_COUNT = 5;
        DisplayObjectContainer balloon = (DisplayObjectContainer)balloonLayout.getChildByName( "body_mc" );
        for (int h = 0; h < ROW_COUNT; h++) {
            for (int i = 0; i < RING_SIZE; i++) {

                DisplayObject p = balloon.getChildByName(
                        "p" + ( h + 1 ) + "_" + (i + 1) );
                if (p == null) {
                	continue;
                }
                // Each cell is drawn on its own, so neighbouring cells may repeat a color.
                int c = colors[(int) Math.floor( Math.random() * colors.length )];
                p.setColor( c );

            }
        }        
    }

    /**
     * Randomise balloon.
     * 
     * @param balloonLayout the balloon
     */
    public void randomiseBalloon( DisplayObjectContainer balloonLayout ) {
    	// The sign is shown about one time in five; sign_mc must exist.
    	boolean hasSign = Math.random() < 0.2; 
        balloonLayout.getChildByName( "sign_mc" ).setVisible( hasSign );
        double r = (float) Math.random();
        if (r < 0.2) {
        	if (r < 0.5) {
        		paintRainbowSquares(balloonLayout);
        	} else {
        		paintRainbowStripes( balloonLayout );
        	}
        } else if (r < 0.7) {
        	paintRandomFlag( balloonLayout );
        } else {
        	
	        // Without a sign the index is always 0, giving stripes; with a sign it is 0 or 1 with
	        // equal chance, so a solid body appears only on balloons that show a sign.
	        double mult = hasSign ? 2 : 1;
	        int index = (int) Math.floor( Math.random()
	                * mult );
	        switch ( index ) {
	            case 0:
	            	paintStripes( balloonLayout );
	                break;
	            case 1:
	            	paintSolid( balloonLayout );
	                break;
	        }
        }

    }

    /**
     * Paint random flag.
     * 
     * @param balloonLayout the balloon layout
     */
    private void paintRandomFlag( DisplayObjectContainer balloonLayout ) {
        int colors[] = null;
        int count = 9;
        // r is uniform over 0 to 8, and every value has its own case below.
        int r = (int) Math.floor( Math.random()
                * count );
        // When index 5 is drawn and either the location info reports isUkraine or the lowercased
        // locale contains "uk", r becomes 4 and case 4 is painted instead.
        if (r == INDEX_RUSSIA) {
        	boolean inRussia = myStageModel.getLocation().getInfo().isUkraine();
        	if (!inRussia) {
	        	String locale = RsLocale.getLocale().toLowerCase();
	        	inRussia =  locale.indexOf( "uk" ) != -1;
        	}
	        if (inRussia) {
	        	r = 4;
	        }
        }
        int oddColor = 0;
        int evenColor = 0;
        switch (r) {

        
        	case INDEX_RUSSIA:
                 evenColor = WHITE;
        		// Painted by row: 5 colors, one per row from top row index 0.
        		colors = new int[] { evenColor, evenColor, PASTEL_BLUE,
        				PASTEL_RED, PASTEL_RED };
        		fillStripes( balloonLayout, colors, true );
        		break;
        	case 7:
        		oddColor = PASTEL_BLUE;
        		evenColor = PASTEL_RED;
        		// Cases 6 and 7 share the CROSS mask with different color pairs.
        		fillMatrix(balloonLayout, CROSS, oddColor, evenColor);
        		break;
        		
        	case 6:
        		oddColor = PASTEL_YELLOW;
        		evenColor = PASTEL_BLUE;
        		fillMatrix(balloonLayout, CROSS, oddColor, evenColor);
        		break;
        		
            case 0:
                oddColor = PASTEL_RED;
                evenColor = WHITE;
                colors = new int[] { oddColor, oddColor, evenColor,
                        oddColor, oddColor };
                fillStripes( balloonLayout, colors, true );
                break;

            case 1:

                oddColor = PASTEL_RED;
                evenColor = WHITE;
                // Painted by cell position: 9 colors, three cells each, repeated in every row.
                colors = new int[] { oddColor, oddColor, oddColor,
                        evenColor, evenColor, evenColor, PASTEL_BLUE, PASTEL_BLUE,
                        PASTEL_BLUE };
                fillStripes( balloonLayout, colors, false );
                break;

            case 2: {

                colors = new int[] { PASTEL_BLACK, PASTEL_BLACK, PASTEL_RED,
                        PASTEL_YELLOW, PASTEL_YELLOW };
                fillStripes( balloonLayout, colors, true );
                break;
            }

            case 3:

                colors = new int[] { PASTEL_GREEN, PASTEL_GREEN, PASTEL_GREEN,
                        WHITE, WHITE, WHITE, PASTEL_RED, PASTEL_RED, PASTEL_RED };

                fillStripes( balloonLayout, colors, false );
                break;

            case 4:

                oddColor = PASTEL_RED;
                evenColor = WHITE;
                colors = new int[] { oddColor, oddColor, evenColor,
                        PASTEL_BLUE, PASTEL_BLUE };
                fillStripes( balloonLayout, colors, true );
                break;


            case 8:
                // Uses its own fixed layout instead of a palette.
                fillUsa( balloonLayout );
                break;
            default: {
            	Logger.logSevere( "Unexpected balloon flag" );
            }
        }

    }

	
}
