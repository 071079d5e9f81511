/*
 * Renders a large field of small textured star quads that blink, using a custom GLSL program.
 * Stars are generated on the CPU into direct buffers. Each vertex holds position, texture
 * coordinate and the star's start phase, period and alpha, and the vertex shader turns the current
 * time into a brief dip in each star's alpha. Generation is deferred through a DeferredTask and
 * runs only while the sheet is enabled and visible. A width or texture change discards all stars,
 * while a taller size only adds stars for the new rows; doInit compiles the program and stores the
 * locations doRender uses.
 */
package yo.lib.yogl.stage.sky.star;

import static android.opengl.GLES20.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.Logger;
import rs.lib.app.DeferredTask;
import rs.lib.display.BaseTexture;
import rs.lib.display.ShaderCompiler;
import rs.lib.display.TexturedNode;

public class StarSheet extends TexturedNode {

	/**
	 * Floats per vertex: x, y, u, v, start phase, period, alpha. The stride passed to
	 * glVertexAttribPointer is this count times 4 bytes.
	 */
	private final static int VERTEX_LENGTH = 7;
	private final static int INDEX_COUNT_PER_QUAD = 6;
	private final static int QUAD_VERTEX_COUNT = 4;
	/**
	 * t is the elapsed fraction of the star's own period. During the first uBlinkPeriod
	 * milliseconds of it, alpha falls linearly to zero at the midpoint and rises back; otherwise
	 * it stays at full star alpha. With a 20000 ms period and a 1000 ms blink, tBlink is 0.05 and
	 * alpha reaches zero at t 0.025.
	 */
	private final static String mySourceVS = "uniform float uTime;" +
			"uniform float uBlinkPeriod;" +
			"uniform float uAlpha;" +
			"attribute vec2 aVertexPosition;" +
			"attribute vec2 aTexCoord;" +
			"attribute float aParticleStartPhase;" +
			"attribute float aParticlePeriod;" +
			"attribute float aParticleAlpha;" +
			"uniform mat4 uMVMatrix;" +
			"varying vec2 vTexCoord;" +
			"varying float vAlpha;" +
			"float particleTime;" +
			"float t;" +
			"float tBlink;" +
			"void main(void) {" +
			"gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 1.0);" +
			"vTexCoord = aTexCoord;" +
			"particleTime = uTime - aParticleStartPhase;" +
			"t = fract(particleTime / aParticlePeriod);" +
			"tBlink = uBlinkPeriod / aParticlePeriod;" +
			"vAlpha = 2.0 * abs(t / tBlink - 0.5) * aParticleAlpha * uAlpha;" +
			"if (t >= tBlink) vAlpha = aParticleAlpha * uAlpha;" +
			"}";
    /**
     * Scales the texture sample's alpha by the per-vertex blink alpha and leaves its colour
     * unchanged.
     */
    private static final String mySourceFS = 
			  "precision mediump float;" +
			  "varying vec2 vTexCoord;" +
			  "varying float vAlpha;" +
			  "uniform sampler2D uTexture;" +
			  "void main(void) {" +
			  "gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(1, 1, 1, vAlpha);" +
			  "}";

	private FloatBuffer myVertexBuffer;
	private ShortBuffer myIndexBuffer;
	private int myWidth;
	private int myHeight;
	private BaseTexture myTexture;
	private int myShader;
	private int myVertexPositionId;
	private int myTexCoordId;
	private int myMatrixUniform;
	private int myConstantTimeUniform;
	private int myConstantBlinkPeriodUniform;
	private int myConstantAlphaUniform;
	private int myParticleStartPhaseId;
	private int myParticlePeriodId;
	private int myParticleAlphaId;
	public boolean play = false;
	/**
	 * Skipped work is not lost: setVisible(true) and setEnabled schedule the task again.
	 */
	private final Runnable validate = new Runnable() {
		
		public void run() {
			if (!myIsEnabled || !isVisible()) return;
			updateVertices();
		}
		
	};
	private boolean myIsEnabled = true;
	private float myAlpha = 1;
	/**
	 * Height in pixels already filled with stars; updateVertices generates only the rows between
	 * this and myHeight.
	 */
	private int myFilledHeight = 0;
	private DeferredTask myValidateAction = new DeferredTask(validate, "StarSheet");
	
	@Override
	public void doInit() {
		createProgramAndUpload();
		invalidate();
	}
	
	@Override
	protected void doDispose() {
		// Disabling first makes any still-scheduled validate return without work before the task
		// is disposed.
		setEnabled(false);
		myValidateAction.dispose();
		myValidateAction = null;
		myTexture = null;
		super.doDispose();
	}

	@Override
	public void doRender(float[] matrix) {
		FloatBuffer vertexBuffer = myVertexBuffer;
		ShortBuffer indexBuffer = myIndexBuffer;
		// Nothing is drawn until updateVertices has produced the first batch of stars.
		if (vertexBuffer == null || indexBuffer == null) return;
		BaseTexture tile = myTexture;
		if (!bindBaseTexture(tile, 1)) return;
		
		glUseProgram(myShader);
		
		glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);
		
		glEnable(GL_BLEND);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA); 

		
		glEnableVertexAttribArray(myVertexPositionId);
		glEnableVertexAttribArray(myTexCoordId);
		glEnableVertexAttribArray(myParticleStartPhaseId);
		glEnableVertexAttribArray(myParticlePeriodId);
		glEnableVertexAttribArray(myParticleAlphaId);
		
		// Setting the buffer position picks each attribute's starting float within the interleaved
		// vertex.
		glVertexAttribPointer(myVertexPositionId, 2, GL_FLOAT, false, VERTEX_LENGTH * 4, vertexBuffer.position(0));
		glVertexAttribPointer(myTexCoordId, 2, GL_FLOAT, false, VERTEX_LENGTH * 4, vertexBuffer.position(2));
		glVertexAttribPointer(myParticleStartPhaseId, 1, GL_FLOAT, false, VERTEX_LENGTH * 4, vertexBuffer.position(4));
		glVertexAttribPointer(myParticlePeriodId, 1, GL_FLOAT, false, VERTEX_LENGTH * 4, vertexBuffer.position(5));
		glVertexAttribPointer(myParticleAlphaId, 1, GL_FLOAT, false, VERTEX_LENGTH * 4, vertexBuffer.position(6));
		
		long time = System.currentTimeMillis();
		// Time wraps every hour, so it stays below 3,600,000. That is small enough for the float
		// uniform to hold every whole millisecond exactly, since floats are exact for integers up
		// to 16,777,216.
		time = (long)((double)time/Logger.minScale);
		time = time % (60*60*1000);
		glUniform1f(myConstantTimeUniform, time);
		long period = 1000;
		// The blink lasts 1000 ms of each star's 15 to 30 second period.
		glUniform1f(myConstantBlinkPeriodUniform, period);
		glUniform1f(myConstantAlphaUniform, myAlpha);
		
		// Every index is drawn, so the whole accumulated star set renders in one call.
		glDrawElements(GL_TRIANGLES, indexBuffer.capacity(), GL_UNSIGNED_SHORT, indexBuffer);
		
		glDisableVertexAttribArray(myVertexPositionId);
		glDisableVertexAttribArray(myTexCoordId);
		glDisableVertexAttribArray(myParticleStartPhaseId);
		glDisableVertexAttribArray(myParticlePeriodId);
		glDisableVertexAttribArray(myParticleAlphaId);


	}
	
	
	private void createProgramAndUpload() {

        int vShader = ShaderCompiler.compileShader(mySourceVS, GL_VERTEX_SHADER);
        int fShader = ShaderCompiler.compileShader(mySourceFS, GL_FRAGMENT_SHADER);

        myShader = glCreateProgram();
        
        glAttachShader(myShader, vShader);
        glAttachShader(myShader, fShader);
        
        glLinkProgram(myShader);

        glUseProgram(myShader);
        
        myVertexPositionId = glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = glGetAttribLocation(myShader, "aTexCoord");
		myParticleStartPhaseId = glGetAttribLocation(myShader, "aParticleStartPhase");
		myParticlePeriodId = glGetAttribLocation(myShader, "aParticlePeriod");
		myParticleAlphaId = glGetAttribLocation(myShader, "aParticleAlpha");
		myMatrixUniform = glGetUniformLocation(myShader, "uMVMatrix");
		myConstantTimeUniform = glGetUniformLocation(myShader, "uTime");
		myConstantBlinkPeriodUniform = glGetUniformLocation(myShader, "uBlinkPeriod");
		myConstantAlphaUniform = glGetUniformLocation(myShader, "uAlpha");
	}
	
	public void setSize(int w, int h) {
		// A width change rebuilds all stars, because their x positions were spread over the old
		// width. A height change only schedules filling the new rows.
		if (myWidth == w && myHeight == h) return;
		if (myWidth != w) {
			myWidth = w;
			totalInvalidate();
		}
		myHeight = h;
		invalidate();
	}
	
	private void updateVertices() {
		if (myWidth == 0) return;
		int dh = myHeight - myFilledHeight;
		int qTotalx4 = myWidth*dh;
		if (qTotalx4 < 0) return;
		// Density is 0.002 stars per pixel of new area: width 800 and 600 new rows give 960 quads.
		// A shrinking height makes dh negative, and the check above then generates nothing.
		float q = 0.002f*qTotalx4;
		int qTotal = (int)Math.floor(q);
		if (qTotal == 0) return;
		
		float[] vertices = new float[qTotal*QUAD_VERTEX_COUNT*VERTEX_LENGTH];
		int vid = 0;
		for (int qid = 0; qid < qTotal; qid++) {
			float x = (int)Math.floor(Math.random()*myWidth);
			// Rows grow toward negative y, starting just beyond the already filled region.
			float y = - myFilledHeight - (int)Math.floor(Math.random()*dh);
			
			float periodRandom = (float)Math.random();
			// The period is a whole number of milliseconds from 15000 to 30000. The start phase is
			// a random part of it, so stars blink out of step.
			float phaseRandom = (float)Math.random();
			// period in whole milliseconds, 15 to 30 seconds
			float period = (int)((periodRandom*15.0f + 15.0f)*1000);
			float startPhase = phaseRandom*period;
			
			float size = (float)(0.5 + 0.99*Math.random());
			
			// Stars whose phaseRandom is 0.95 or more (about 5%) stay at full alpha; the rest get
			// 0.3 to 1.
			float alpha = 1;
			if (phaseRandom < 0.95f) {
				alpha = (float)(0.3 + 0.7*Math.random());
			}
			
			// Vertex 1
			vertices[vid + 0] = x;
			vertices[vid + 1] = y;
			vertices[vid + 2] = 0;
			vertices[vid + 3] = 0;
			// All four vertices repeat the same phase, period and alpha, so the whole quad blinks
			// together.
			vertices[vid + 4] = startPhase;
			vertices[vid + 5] = period;
			vertices[vid + 6] = alpha;
			vid += VERTEX_LENGTH;
			// Vertex 2
			vertices[vid + 0] = x + size;
			vertices[vid + 1] = y;
			vertices[vid + 2] = 1;
			vertices[vid + 3] = 0;
			vertices[vid + 4] = startPhase;
			vertices[vid + 5] = period;
			vertices[vid + 6] = alpha;
			vid += VERTEX_LENGTH;
			// Vertex 3
			vertices[vid + 0] = x;
			vertices[vid + 1] = y + size;
			vertices[vid + 2] = 0;
			vertices[vid + 3] = 1;
			vertices[vid + 4] = startPhase;
			vertices[vid + 5] = period;
			vertices[vid + 6] = alpha;
			vid += VERTEX_LENGTH;
			// Vertex 4
			vertices[vid + 0] = x + size;
			vertices[vid + 1] = y + size;
			vertices[vid + 2] = 1;
			vertices[vid + 3] = 1;
			vertices[vid + 4] = startPhase;
			vertices[vid + 5] = period;
			vertices[vid + 6] = alpha;
			vid += VERTEX_LENGTH;

		}
		short[] indices = new short[INDEX_COUNT_PER_QUAD*qTotal];
		int iid = 0;
		// New indices are offset by the vertex count already in the buffer, because the new
		// vertices are appended after the old ones.
		short offset = myVertexBuffer == null ? 0 : (short)(myVertexBuffer.capacity() / VERTEX_LENGTH);
		for (int qid = 0; qid < qTotal; qid++) {
			// tri 1
			indices[iid++] = (short)(offset + qid*QUAD_VERTEX_COUNT);
			indices[iid++] = (short)(offset + qid*QUAD_VERTEX_COUNT + 1);
			indices[iid++] = (short)(offset + qid*QUAD_VERTEX_COUNT + 2);
			// tri 2
			indices[iid++] = (short)(offset + qid*QUAD_VERTEX_COUNT + 1);
			indices[iid++] = (short)(offset + qid*QUAD_VERTEX_COUNT + 3);
			indices[iid++] = (short)(offset + qid*QUAD_VERTEX_COUNT + 2);
		}
		ByteOrder order = ByteOrder.nativeOrder();
		if (myVertexBuffer == null) {
			myVertexBuffer = ByteBuffer.allocateDirect(vertices.length*4).order(order).asFloatBuffer();
		}
		else {
			myVertexBuffer.position(0);
			float[] oldVertices = new float[myVertexBuffer.capacity()];
			myVertexBuffer.position(0);
			myVertexBuffer.get(oldVertices);
			// Direct buffers cannot grow, so the old contents are copied into a new buffer sized
			// for old plus new, and the new data follows.
			myVertexBuffer = ByteBuffer.allocateDirect((oldVertices.length + vertices.length)*4).order(order).asFloatBuffer();
			myVertexBuffer.position(0);
			myVertexBuffer.put(oldVertices);
		}
		myVertexBuffer.put(vertices);
		myVertexBuffer.position(0);
		if (myIndexBuffer == null) {
			myIndexBuffer = ByteBuffer.allocateDirect(indices.length*2).order(order).asShortBuffer();
		}
		else {
			myIndexBuffer.position(0);
			short[] oldIndices = new short[myIndexBuffer.capacity()];
			myIndexBuffer.position(0);
			myIndexBuffer.get(oldIndices);
			myIndexBuffer = ByteBuffer.allocateDirect((oldIndices.length + indices.length)*2).order(order).asShortBuffer();
			myIndexBuffer.position(0);
			myIndexBuffer.put(oldIndices);
		}
		myIndexBuffer.put(indices);
		myIndexBuffer.position(0);
		
		
		// The early returns above leave myFilledHeight unchanged, so small height gains accumulate
		// until they yield at least one star.
		myFilledHeight += dh;
	}
	
	private void invalidate() {
		myValidateAction.schedule();
	}

	/**
	 * Resets to an empty sheet; the next validate regenerates stars from row 0.
	 */
	private void totalInvalidate() {
		myFilledHeight = 0;
		myVertexBuffer = null;
		myIndexBuffer = null;
		invalidate();		
	}
	

	@Override
	public void setVisible(boolean isVisible) {
		// Becoming visible schedules the generation that validate skipped while the sheet was
		// hidden.
		if (isVisible() == isVisible) return;
		
		super.setVisible(isVisible);
		
		if (isVisible) {
			invalidate();
		}
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		if (myIsEnabled == isEnabled) return;
		myIsEnabled = isEnabled;
		invalidate();
	}

	@Override
	public void setAlpha(float alpha) {
		// Stored for the uAlpha uniform on the next render rather than passed to the base class.
		myAlpha = alpha;
	}
	
	public void setTexture(BaseTexture texture) {
		if (myTexture == texture) return;
		myTexture = texture;
		totalInvalidate();
	}

}
