/*
 * Event carrying the actor it concerns, such as EVENT_DISPOSED.
 */
package rs.lib.actor;

import rs.lib.event.Event;

public class ActorEvent extends Event {

    public Actor actor;

    public ActorEvent(String type, Actor actor) {
        super(type);
        this.actor = actor;
    }
}
