/*
 * Base class for scripts that drive a single actor, which subclasses reach through myActor.
 */
package rs.lib.actor;

import rs.lib.script.Script;

public class ActorScript extends Script {
    protected Actor myActor;

    public ActorScript(Actor actor) {
        myActor = actor;
    }

    public Actor getActor() {
        return myActor;
    }
}
