/*
 * Holds the tuning values for one difficulty level. setLevel first restores every default and then
 * applies overrides by index, so a later check can override an earlier one. For example, index 4
 * gets ballSize 2 from the index >= 3 check and then ballSpeed 1, ballBounce 1.2 and kickPower 2.
 */
package yo.app.ballgame.physics;

public class FootballLevel {

	/**
	 * Stays -1 only until the constructor calls setLevel(1).
	 */
	private int level = -1;
	public float kickPower;
	public float ballSpeed;
	public float maxSpeed;
	public float ballBounce;
	public float ballSize;
	public float spawnDelay;
	public float shoeSpeed = Float.NaN;
	public float baseScale;
	
	public FootballLevel() {
		setLevel(1);
	}
	public void setLevel(int index) {
		this.level = index;
		baseScale = 1;
		kickPower = 0.25f;
		ballSpeed = 1;
		maxSpeed = 1.2f;
		ballBounce = 1;
		ballSize = 1;
		spawnDelay = 0.2f;
		shoeSpeed = 1;
		
		if (index == 1) {
			ballSpeed = 0.5f;
			ballBounce = 0.9f;
			spawnDelay = 0;
		}
		else if (index == 2) {
			ballSize = 1;
			spawnDelay = 0.2f;
		}
		
		if (index >= 3) {
			ballSize = 2;
			spawnDelay = 0.2f;
		}
		
		if (index >= 4) {
			ballSpeed = 1;
			ballBounce = 1.2f;
			kickPower = 2;
		}
		
		if (index == 5) {
			shoeSpeed = 2;
		}
		
		// Index 6 passes both >= checks first, so this block resets those values to the defaults
		// and slows the shoe to 0.5.
		if (index == 6) {
			kickPower = 0.25f;
			ballSpeed = 1;
			ballBounce = 1;
			ballSize = 1;
			shoeSpeed = 0.5f;
		}
		
		if (index == 7) {
			ballSpeed = 0.5f;
			ballBounce = 0.75f;
			kickPower = 2;
			shoeSpeed = 1;
		}
		if (index == 8) {
			ballSpeed = 0.5f;
			ballBounce = 1.5f;
			kickPower = 2;
			spawnDelay = 0.4f;
		}
	}

	
	public int getLevel() {
		return level;
	}

}
