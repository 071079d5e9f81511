/*
 * Keeps a four-vertex colored quad whose per-vertex colors live in the inherited myLights and
 * myCovers arrays, four floats per vertex. Width and height are measured from the vertex extents
 * in myVertices, so the setters go through setSize. Direct vertex colors clear myColorTransform,
 * and updateColorTransform writes a combined parent and own transform into every vertex.
 */
package rs.lib.display;

import rs.lib.color.ColorTransforms;

public class ColoredQuad extends DisplayObject2 {
	
	public ColoredQuad () {
		super(null);
		setColor(0xffffff);
		setSize(1,1);
	}

	@Override
	public float getWidth () {
		// X coordinates sit at even indexes of myVertices, and width is their spread; for example,
		// xs of 0, 0, 5 and 5 give 5.
		float w = myVertices[0];
		float aw = myVertices[2];
		float bw = myVertices[4];
		float cw = myVertices[6];
		float min = Matrix3.min(w,aw,bw,cw);
		float max = Matrix3.max(w,aw,bw,cw);
		return max-min;
	}

	@Override
	public void setWidth (float width) {
		setSize(width,getHeight());
	}

	@Override
	public float getHeight () {
		// Y coordinates sit at odd indexes.
		float w = myVertices[1];
		float aw = myVertices[3];
		float bw = myVertices[5];
		float cw = myVertices[7];
		float min = Matrix3.min(w,aw,bw,cw);
		float max = Matrix3.max(w,aw,bw,cw);
		return max-min;
	}

	@Override
	public void setHeight (float height) {
		setSize(getWidth(),height);
	}

	@Override
	public void setVertexColor (int vi, int color) {
		setVertexColor(vi, color, 1);
	}
	
	public void setVertexColor (int vi, int color, float alpha) {
		// Dropping the transform means a later updateColorTransform with no parent transform
		// returns early and keeps this color.
		myColorTransform = null;
		myLights[vi*4+0] = 0;
		myLights[vi*4+1] = 0;
		myLights[vi*4+2] = 0;
		myLights[vi*4+3] = 0;
		// Channels scale to 0..1; for example, 0xff8000 gives 1, about 0.502 and 0.
		myCovers[vi*4+0] = ((color >>> 16) & 0xff)/255f;
		myCovers[vi*4+1] = ((color >> 8) & 0xff)/255f;
		myCovers[vi*4+2] = (color & 0xff)/255f;
		myCovers[vi*4+3] = alpha;
	}
	
	public void setVertexColor24 (int vi, int color) {
		myColorTransform = null;
		myLights[vi*4+0] = 0;
		myLights[vi*4+1] = 0;
		myLights[vi*4+2] = 0;
		myLights[vi*4+3] = 0;
		myCovers[vi*4+0] = ((color >>> 16) & 0xff)/255f;
		myCovers[vi*4+1] = ((color >> 8) & 0xff)/255f;
		myCovers[vi*4+2] = (color & 0xff)/255f;
		// Alpha comes from the top byte; 0x80 gives about 0.502.
		myCovers[vi*4+3] = ((color >>> 24) & 0xff)/255f;
	}

	public void setQuadVertexTransform (int vi, float[] t) {
		myLights[vi*4+0] = 0;
		myLights[vi*4+1] = 0;
		myLights[vi*4+2] = 0;
		myLights[vi*4+3] = 0;
		myCovers[vi*4+0] = t[4];
		myCovers[vi*4+1] = t[5];
		myCovers[vi*4+2] = t[6];
		myCovers[vi*4+3] = t[3];
	}

	@Override
	public void updateColorTransform () {
		float[] ct = parent!=null ? parent.getCompositeColorTransform() : null;
		
		// With no parent transform, the object's own transform is used. With no own transform, the
		// parent's is used. Only when both exist are they multiplied into the reused composite
		// array.
		if (ct==null) {
			ct = myColorTransform;
			myCompositeColorTransform = null;

		} else if (myColorTransform==null) {
			myCompositeColorTransform = null;
			
		} else {
			if (myCompositeColorTransform==null) myCompositeColorTransform = ColorTransforms.create();
			ct = ColorTransforms.multiply(myColorTransform, ct, myCompositeColorTransform);
		}
		
		myColorTransformInvalid = false;
		
		// With no transform at all, the vertex colors are left as they are.
		if (ct==null) return;
		setQuadVertexTransform(0, ct);
		setQuadVertexTransform(1, ct);
		setQuadVertexTransform(2, ct);
		setQuadVertexTransform(3, ct);
	}

}
