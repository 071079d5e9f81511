/*
 * Declares the one factory method that turns a creature context into a new Creature, so each kind
 * of creature is built by its own implementation.
 */
package yo.lib.yogl.town.man;

import yo.lib.yogl.town.creature.Creature;
import yo.lib.yogl.town.creature.CreatureContext;

/**
 * Builds one kind of creature for ClassicCreatureFactory.
 */
public interface CreatureBuilder {
	Creature create(CreatureContext cc);
}
