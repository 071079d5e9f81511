/*
 * An event of type "landscape-change" that carries the replaced landscape and the landscape that
 * took its place.
 */
package yo.lib.yogl.stage;

import rs.lib.event.Event;

import yo.lib.yogl.stage.landscape.Landscape;

public class LandscapeChangeEvent extends Event {
    public Landscape oldLandscape;
    public Landscape newLandscape;

    public LandscapeChangeEvent () {
        super("landscape-change");
    }
}
