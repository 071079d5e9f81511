/*
 * A plain holder: both values are public, set by the constructor and free to change afterwards.
 */
package yo.lib.yogl.stage.sky.clouds;

/**
 * Cumulus field settings for one clouds mode: the gap kept free above the horizon and the cloud
 * density.
 */
public class CumulusCloudTemplate {
	public float horizonGap;
	public float density;

	public CumulusCloudTemplate(float horizonGap, float density) {
		this.horizonGap = horizonGap;
		this.density = density;
	}
}
