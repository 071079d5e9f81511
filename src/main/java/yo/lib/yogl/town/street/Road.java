/*
 * A road strip runs from x1 to x2 at depths z1 to z2 and holds the actors currently on it. Adding
 * or removing an actor fires a signal that carries that actor, and intersections are kept in a
 * public list for other code to use.
 */
package yo.lib.yogl.town.street;

import java.util.ArrayList;

import rs.lib.actor.Actor;
import rs.lib.actor.ActorEvent;
import rs.lib.event.Signal;

public class Road {

    private StreetLife myHost;
    public Signal onActorAdded = new Signal();
    public Signal onActorRemoved = new Signal();
    /**
     * A single event object is reused for every signal. Its actor is set only during dispatch and
     * cleared after, so listeners must read it at once and not keep the event.
     */
    private ActorEvent myCurrentActorEvent = new ActorEvent("child", null);
    public String id = null;
    public float x1;
    public float x2;
    public float z1;
    public float z2;
    public ArrayList<Intersection> intersections = new ArrayList<Intersection>();
    private ArrayList<Actor> myActors = new ArrayList<Actor>();

    public Road(float x1, float x2, float z1) {
        this(x1, x2, z1, Float.NaN);
    }

    public Road(float x1, float x2, float z1, float z2) {

        this.x1 = x1;
        this.x2 = x2;
        this.z1 = z1;
        // Leaving out z2 (NaN) makes a flat road with z2 equal to z1.
        this.z2 = Float.isNaN(z2) ? z1 : z2;
    }

    public void init(StreetLife host) {
        myHost = host;
    }

    public void add(Actor actor) {
        myActors.add(actor);
        myCurrentActorEvent.actor = actor;
        onActorAdded.dispatch(myCurrentActorEvent);
        myCurrentActorEvent.actor = null;
    }

    public void remove(Actor actor) {
        int index = myActors.indexOf(actor);
        // An actor that is not on the road is ignored, and no removal signal fires.
        if (index == -1) {
            return;
        }
        
        myActors.remove(index);
        myCurrentActorEvent.actor = actor;
        onActorRemoved.dispatch(myCurrentActorEvent);
        myCurrentActorEvent.actor = null;
    }

    public ArrayList<Actor> getActors() {
        // This returns the live list, so changes made through it skip the add and remove signals.
        return myActors;
    }

    @Override
    public String toString() {
        return "id=" + id + ", x1=" + x1 + ", x2=" + x2 + ", z1=" + z1 + ", z2=" + z2;
    }
}
