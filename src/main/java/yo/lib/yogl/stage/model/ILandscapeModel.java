/*
 * Three switches for sky and mist, plus a shine-through level for a circle.
 */
package yo.lib.yogl.stage.model;

/**
 * What the stage model asks of the current landscape.
 */
public interface ILandscapeModel {
	boolean wantSky();
	boolean wantMist();
	boolean wantSkyMist();
	float getSunShineThroughLevel(float x, float y, float radius);
}
