/*
 * Provides vector operations in two kinds. subNew and cloneVecNew return new vectors and leave
 * this one unchanged, while addVec, scale and normalize change this vector in place.
 */
package yo.lib.yogl.effects.birds;

/**
 * A mutable 3D vector of floats used by the bird flight.
 */
public class v3d {
	public float x;
	public float y;
	public float z;

	public v3d() {
	}

	public v3d(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public v3d subNew(v3d v) {
		return new v3d(x - v.x, y - v.y, z - v.z);
	}

	public v3d cloneVecNew() {
		return new v3d(x, y, z);
	}

	public void addVec(v3d v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void scale(float k) {
		x *= k;
		y *= k;
		z *= k;
	}

	public float dot(v3d v) {
		return x * v.x + y * v.y + z * v.z;
	}

	public float getLengthSquared() {
		// Avoids a square root; normalize takes the root of this value.
		return x * x + y * y + z * z;
	}

	/**
	 * A zero vector stays zero.
	 */
	public void normalize() {
		// The root is computed in double and narrowed to float.
		float length = (float)Math.sqrt(getLengthSquared());
		if (length == 0) return;
		x /= length;
		y /= length;
		z /= length;
	}
}
