package rs.lib;

/**
 * Seedable Park-Miller generator whose state is kept in a float.
 */
public class RandomGenerator {
	/**
	 * 2^31 - 1, the modulus of the generator.
	 */
	public static float MAX_SEED = 2147483647; //pow(2, 31)-1;
	private float state;
	
	public RandomGenerator(  ) {
		this(Float.NaN);
	}
	
	public RandomGenerator(float seed) {
		setSeed(seed);
	}
	
	public void setIntSeed(float seed) {
		if (seed < 0 || seed > MAX_SEED) {
			Logger.failWith("RandomGenerator.setIntSeed(). Unexpected seed value. seed=" + seed + ", seed is assigned random value");
			seed = (float) Math.random();
		}
		// The +1 keeps a seed of 0 from giving a state of 0, which would stay 0 forever.
		this.state = seed + 1;
	}
	
	public void setSeed(float seed) {
		// NaN means "unseeded" and picks a random seed in [0, 1).
		if (Float.isNaN(seed)) seed = (float) Math.random();
		if (seed < 0 || seed >= 1) {
			Logger.logSevere("RandomGenerator.setSeed(). Unexpected seed value. seed=" + seed + ", seed instanceof assigned random value");
			seed = (float) Math.random();
		}
		// A seed in [0, 1) is spread across [0, MAX_SEED] as a whole number.
		setIntSeed((int) Math.floor(seed * MAX_SEED));
	}
	
	public float nextFloat() {
		return advanceState() / 2147483647f;
	}

	public float nextRandom() {
		return nextFloat();
	}
	
//	Seeded random number generator, Park-Miller algorithm
	private float advanceState() {
		// The product is formed in long arithmetic; the result is rounded when stored as a float,
		// so the sequence differs from the integer algorithm.
		this.state = (float) (((long) this.state * 16807L) % 2147483647L);
		return this.state;
	}
}
