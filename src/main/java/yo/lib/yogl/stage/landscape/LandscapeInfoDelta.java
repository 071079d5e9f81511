package yo.lib.yogl.stage.landscape;

/**
 * Flags telling which parts of landscape info have changed
 */
public class LandscapeInfoDelta {
	public boolean horizonLevel;
	public boolean all;
}
