/*
 * Maps fixed creature names to builders that create a new creature for a given context. The map is
 * filled once in the static initializer. create looks up a name, logs a severe message for an
 * unknown name and returns null in that case. Otherwise it returns a fresh instance.
 */
package yo.lib.yogl.town.man;

import java.util.HashMap;

import rs.lib.Logger;

import yo.lib.yogl.town.cat.Cat;
import yo.lib.yogl.town.creature.Creature;
import yo.lib.yogl.town.creature.CreatureContext;
import yo.lib.yogl.town.dog.Dog;
import yo.lib.yogl.town.man.moroz.Moroz;

public class ClassicCreatureFactory {

	/**
	 * Shared by all callers; it is filled only in the static block below.
	 */
	private static HashMap<String, CreatureBuilder> ourMap = new HashMap<String, CreatureBuilder>();

	static {
		ourMap.put("new_man", new CreatureBuilder() {

			@Override
			public Man create(final CreatureContext cc) {
				return new NewMan(cc);
			}
		});

		ourMap.put("moroz", new CreatureBuilder() {

			@Override
			public Man create(final CreatureContext cc) {
				return new Moroz(cc);
			}
		});

		ourMap.put("woman", new CreatureBuilder() {

			@Override
			public Man create(final CreatureContext cc) {
				return new Woman(cc);
			}
		});

		ourMap.put("girl", new CreatureBuilder() {

			@Override
			public Man create(final CreatureContext cc) {
				return new Girl(cc);
			}
		});

		ourMap.put("boy", new CreatureBuilder() {

			@Override
			public Man create(final CreatureContext cc) {
				return new Boy(cc);
			}
		});

		// The cat and dog builders produce non-Man creatures, so they only suit callers that do
		// not cast the result to Man.
		ourMap.put("cat", new CreatureBuilder() {

			@Override
			public Cat create(final CreatureContext cc) {
				return new Cat(cc);
			}
		});

		ourMap.put("dog", new CreatureBuilder() {

			@Override
			public Dog create(final CreatureContext cc) {
				return new Dog(cc);
			}
		});
	}

	/**
	 * The four ordinary person keys; moroz, cat and dog are left out.
	 */
	public static final String[] MAN_NAMES = { "new_man", "woman", "girl", "boy" };

	public static Creature create(final CreatureContext context, final String name) {
		CreatureBuilder builder = ourMap.get(name);
		if (builder == null) {
			Logger.logSevere("ClassicCreatureFactory.create(), builder not found, name=" + name);
			return null;
		}
		return builder.create(context);
	}

}
