/*
 * Actor script bound to a creature, keeping it typed as Creature for subclasses.
 */
package yo.lib.yogl.town.creature;

import rs.lib.actor.ActorScript;

public class CreatureScript extends ActorScript {
	protected Creature myCreature;

	public CreatureScript (Creature creature) {
		super(creature);
		
		myCreature = creature;
	}
	
	public Creature getCreature () {
		return myCreature;
	}
}
