/*
 * Lets subclass scripts reach their creature as a Man through myMan without casting the object
 * held by CreatureScript.
 */
package yo.lib.yogl.town.man;

import yo.lib.yogl.town.creature.CreatureScript;

/**
 * Base of the scripts that drive a man; keeps its creature typed as a Man.
 */
public class ManScript extends CreatureScript {
	protected Man myMan;

	public ManScript(Man man) {
		super(man);
		myMan = man;
	}

	public Man getMan() {
		return myMan;
	}
}
