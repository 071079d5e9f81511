/*
 * Wraps one display body in a container, adding it as a child at construction and exposing it
 * through getBody.
 */
package yo.lib.yogl.stage.sky.lightening;

import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;

public class Lightening extends DisplayObjectContainer {
    private DisplayObject2 myBody;

    public Lightening(DisplayObject2 body) {

        myBody = body;

        this.addChild(myBody);
    }

    public DisplayObject2 getBody() {
        return myBody;
    }
}
