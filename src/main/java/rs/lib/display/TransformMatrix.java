/*
 * Static in-place helpers for a 2D affine matrix held in six floats as two rows [m0 m1 m2; m3 m4
 * m5], with translation in m2 and m5. Scale and rotate act on both rows, including the
 * translation, so each operation is applied after the transform already stored. The array needs at
 * least six elements.
 */
package rs.lib.display;

public class TransformMatrix {

	public static void setIdentity(float[] matrix) {
		matrix[0] = 1;
		matrix[1] = 0;
		matrix[2] = 0;
		matrix[3] = 0;
		matrix[4] = 1;
		matrix[5] = 0;
	}
	
	/**
	 * Shifts the result of the existing transform, so the offsets are not scaled or rotated.
	 */
	public static void translate(float[] matrix, float offsetX, float offsetY) {
		matrix[2] += offsetX;
		matrix[5] += offsetY;
	}
	
	/**
	 * The translation is scaled too: an identity with m2=10, scaled by 2, ends with m2=20.
	 */
	public static void scale(float[] matrix, float scaleX, float scaleY) {
		matrix[0] *= scaleX;
		matrix[1] *= scaleX;
		matrix[3] *= scaleY;
		matrix[4] *= scaleY;
		matrix[2] *= scaleX;
		matrix[5] *= scaleY;
	}
	
	/**
	 * Takes a precomputed sine and cosine. Example: for 90 degrees (sin 1, cos 0), a translation
	 * (5,0) becomes (0,5).
	 */
	public static void rotate(float[] matrix, float vSin, float vCos) {
		float mva = matrix[0];
		float mvc = matrix[1];
		float mvtx = matrix[2];
		float mvb = matrix[3];
		float mvd = matrix[4];
		float mvty = matrix[5];

		matrix[0] = mva * vCos - mvb * vSin;
		matrix[3] = mva * vSin + mvb * vCos;
		matrix[1] = mvc * vCos - mvd * vSin;
		matrix[4] = mvc * vSin + mvd * vCos;
		matrix[2] = mvtx * vCos - mvty * vSin;
		matrix[5] = mvtx * vSin + mvty * vCos;
	}
}
