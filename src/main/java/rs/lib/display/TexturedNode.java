/*
 * Base for nodes that draw themselves through a SceneRenderer. render combines the world transform
 * with the renderer's parentTransform when one is set, expands the 3x3 affine matrix to 4x4,
 * transposes it and multiplies by the projection, then passes the result to doRender. The renderer
 * given to render is kept for texture uploads and for removal on dispose.
 */
package rs.lib.display;

import android.opengl.Matrix;

public abstract class TexturedNode extends DisplayObject {
    protected abstract void doInit();

    protected abstract void doRender(float[] matrix);

    private final float[] myTempTransform = Matrix3.create();
    private final float[] myTranspose = new float[16];
    private final float[] myTransform4 = new float[16];
    private SceneRenderer myRenderer = null;

    protected void render(SceneRenderer g, float[] projectionMatrix) {
        float[] transform = getWorldTransform();

        SceneRenderer renderer = myRenderer;
        // Checks the renderer kept from the previous render call, not g, so nothing is composed on
        // the first call.
        if (renderer != null && renderer.parentTransform != null) {
            float[] m1 = myTempTransform;
            float[] m2 = myRenderer.parentTransform;
            // m1 = parent x transform for affine rows [a b tx; c d ty]: the parent's linear part
            // is applied to the child's translation, then the parent's translation is added.
            m1[0] = m2[0] * transform[0] + m2[1] * transform[3];
            m1[1] = m2[0] * transform[1] + m2[1] * transform[4];
            m1[2] = m2[0] * transform[2] + m2[1] * transform[5] + m2[2];
            m1[3] = m2[3] * transform[0] + m2[4] * transform[3];
            m1[4] = m2[3] * transform[1] + m2[4] * transform[4];
            m1[5] = m2[3] * transform[2] + m2[4] * transform[5] + m2[5];

            transform = m1;
        }

        Matrix3.toMatrix4(transform, myTransform4);

        Matrix.transposeM(myTranspose, 0, myTransform4, 0);
        // The output array is not one of the inputs, so the product is not overwritten while it is
        // computed.
        Matrix.multiplyMM(myTransform4, 0, projectionMatrix, 0, myTranspose, 0);

        myRenderer = g;
        doRender(myTransform4);
    }

    @Override
    protected void doDispose() {
        if (myRenderer != null) {
            myRenderer.removeNode(this);
        }

        myRenderer = null;
    }

    protected boolean bindBaseTexture(BaseTexture baseTexture, int programId) {
        // Before the first render no renderer is known, so nothing is uploaded and false is
        // returned.
        if (myRenderer == null) return false;
        return myRenderer.uploadTexture(baseTexture, programId);
    }
}
