/*
 * Builds random people for the street through ClassicCreatureFactory. Each category picks a
 * creature name at random and may set age, backpack or role. createMan gives every result a vector
 * scale tied to the landscape. createForType maps a category constant to its builder.
 */
package yo.lib.yogl.town.man;

import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.town.creature.CreatureContext;

public class ClassicManFactory {

	private static final float MAN_IDENTITY_SCALE = 1f;
	/**
	 * Category codes for createForType; an unknown code falls back to ANYONE.
	 */
	public static final int ANYONE = 1;
	public static final int ADULT = 2;
	public static final int NO_KIDS = 3;
	public static final int SCHOOLMATE = 4;
	public static final int BEAR = 5;
	public static final int FOR_SIT = 6;

	private CreatureContext myCreatureContext;

	public ClassicManFactory(CreatureContext context) {
		myCreatureContext = context;
	}

	public void dispose() {
		myCreatureContext = null;
	}

	public Man createAnyone() {
		float r = (float) Math.random();
		// About 70% adults, 20% young people (r from 0.7 to 0.9) and 10% kids.
		if (r < 0.7) return createAdult();
		if (r < 0.9) return createYoungMan();
		return createKid();
	}

	private Man createNoKids() {
		float r = (float) Math.random();
		if (r < 0.7) return createAdult();
		return createYoungMan();
	}

	private Man createAdult() {
		boolean isMale = Math.random() < 0.5f;
		return createMan(isMale ? "new_man" : "woman");
	}

	private Man createYoungMan() {
		boolean isMale = Math.random() < 0.5f;
		String name = isMale ? "boy" : "girl";
		Man man = createMan(name);
		if (CoreUtil.equalsNullSafe(name, "girl")) {
			// Ages come from RandomUtil.randomInt with these bounds and replace the class default.
			man.age = RandomUtil.randomInt(16, 18);
		} else if (CoreUtil.equalsNullSafe(name, "boy")) {
			man.age = RandomUtil.randomInt(16, 20);
		}
		return man;
	}

	private Man createKid() {
		boolean isMale = Math.random() < 0.5f;
		String name = isMale ? "boy" : "girl";
		Man man = createMan(name);
		man.age = RandomUtil.randomInt(8, 16);
		return man;
	}

	private Man createSchoolmate() {
		Man man = createKid();
		// A schoolmate is a kid whose body has the backpack flag set.
		man.getManBody().backpack = true;
		return man;
	}

	private Man createBear() {
		Man man = createMan("new_man");
		man.role = NewMan.BEAR;
		return man;
	}

	private Man createForSit() {
		boolean isMale = Math.random() < 0.5f;
		String name = isMale ? "new_man" : "woman";
		return createMan(name);
	}

	public Man createMan(String name) {
		// name must be a key that builds a Man; a non-Man key fails the cast, and an unknown key
		// yields null.
		Man man = (Man) ClassicCreatureFactory.create(myCreatureContext, name);
		// The creature's vector scale is 0.35 of the landscape's; for example, a landscape scale
		// of 2 gives 0.7.
		man.vectorScale = myCreatureContext.streetLife.getLandscape().getVectorScale() * 0.35f;
		return man;
	}

	public Man createForType(int type) {
		switch (type) {
		case ANYONE:
			return createAnyone();
		case ADULT:
			return createAdult();
		case NO_KIDS:
			return createNoKids();
		case SCHOOLMATE:
			return createSchoolmate();
		case BEAR:
			return createBear();
		case FOR_SIT:
			return createForSit();
		}
		return createAnyone();
	}
}
