/*
 * Plain mutable holder of three public flags with no logic; the one-argument constructor sets only
 * visible, so pending and acknowledged start false.
 */
package yo.host.ui.landscape.viewmodel.state;

/**
 * The "add your photo" prompt on the speed-dial button: pending until the button was first
 * opened, then acknowledged.
 */
public class LandscapeAddPrompt {
    public boolean visible;
    public boolean pending;
    public boolean acknowledged;

    public LandscapeAddPrompt() {
    }

    public LandscapeAddPrompt(boolean visible) {
        this.visible = visible;
    }
}
