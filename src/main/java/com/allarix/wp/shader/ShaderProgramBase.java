/*
 * Stores a shader program's sources, attribute names and switching id, and turns them into a
 * linked GL program when initialize is called. The constructor does no GL work. initialize reads
 * both raw resources, prepends #define lines from mShaderId to the fragment source, compiles,
 * links and binds the program. It then calls getLocations, which subclasses extend; subclasses
 * also supply drawBatch and useProgram.
 */
package com.allarix.wp.shader;

import android.content.Context;
import android.opengl.GLES20;

import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.lib.gl.SceneBase;
import com.allarix.wp.lib.gl.ShaderHelper;
import com.allarix.wp.lib.gl.Util;

public abstract class ShaderProgramBase {
	private static final String TAG = "ShaderProgramBase";

	// How many bytes per float.
	public static final int mBytesPerFloat = 4;
	
	// Size of the position data in elements.
	public static final int mPositionDataSize = 3;

	// Size of the color data in elements.
	public static final int mColorDataSize = 4;

	// Size of the normal data in elements.
	public static final int mNormalDataSize = 3;

	// Size of the texture coordinate data in elements.
	public static final int mTextureCoordinateDataSize = 2;

	/**
	 * Float offsets in a packed vertex record: 3 position floats end at 3, 4 colour floats end at
	 * 7, and 2 crinkle floats end at 9, where atlas data begins.
	 */
	public static final int POSITION_PACKED_OFFSET = 0;
	public static final int COLOR_PACKED_OFFSET = 3;
	public static final int CRINKLE_PACKED_OFFSET = 7;
	public static final int ATLAS_PACKED_OFFSET = 9;

	// Handle for the shader program.
	protected int mProgramHandle;

	public int mNormalHandle;
	public int mTextureCoordsAtlasHandle;
	public int mTextureCoordsCrinkleHandle;
	public int mTextureUniformHandleCrinkle;

	public int mPositionHandle;
	public int mColorHandle;
	public int mMVPMatrixHandle;
	public int mMyColorHandle;
	// Handle for the texture uniforms.
	public int mTextureUniformHandleAtlas;

	private String[] mAttrs;

	private int mVertShaderResId;
	private int mFragShaderResId;
	// Handle for the texture coordinates.
	public int mTextureCoord2Handle;
	Context context;
	boolean mStandard = true;

	// shader id for switching
	public int mShaderUniqueId;

	boolean mUseBuffers;

	protected ShaderId mShaderId;

	protected void getLocations() {
		mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle,
				"u_MVPMatrix");
		mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle,
				"a_Position");
	}

	/**
	 * Blends source by the model's factor, with one minus source alpha as destination; subclasses
	 * call this before drawing.
	 */
	protected void setAttributes(Model m) {
		GLES20.glBlendFunc(m.getBlendModeSrc(), GLES20.GL_ONE_MINUS_SRC_ALPHA);
	}

	/**
	 * Only stores arguments; no GL context is needed until initialize.
	 */
	public ShaderProgramBase(Context context, boolean standard,
			int shaderUniqueId, int vertShaderResId, int fragShaderResId,
			String[] attrs) {
		init(context, standard, shaderUniqueId, vertShaderResId,
				fragShaderResId, attrs);
	}

	private void init(Context context, boolean standard, int shaderUniqueId,
			int vertShaderResId, int fragShaderResId, String[] attrs) {
		this.context = context;

		mStandard = standard;
		mShaderUniqueId = shaderUniqueId;
		mVertShaderResId = vertShaderResId;
		mFragShaderResId = fragShaderResId;
		mAttrs = attrs;
	}

	public void initialize() {
		String vertexShader = Util.readTextFileFromRawResource(context,
				mVertShaderResId);
		String fragmentShader = Util.readTextFileFromRawResource(context,
				mFragShaderResId);

		fragmentShader = modifyShaderFragment(fragmentShader);

		int vertexShaderHandle = ShaderHelper.compileShader(
				GLES20.GL_VERTEX_SHADER, vertexShader);
		int fragmentShaderHandle = ShaderHelper.compileShader(
				GLES20.GL_FRAGMENT_SHADER, fragmentShader);

		mProgramHandle = ShaderHelper.createAndLinkProgram(vertexShaderHandle,
				fragmentShaderHandle, mAttrs, 0);
		// Locations are looked up after linking, since they only exist in a linked program.
		GLES20.glUseProgram(mProgramHandle);

		getLocations();
	}

	// Prepends a #define line for each shader def to the fragment shader source.
	protected String modifyShaderFragment(String fragmentShader) {
		if (mShaderId != null) {
			StringBuilder result = new StringBuilder(fragmentShader);
			for (ShaderId.IShaderDef sd : mShaderId.shaderDefs) {
				result.insert(0, "#define " + sd.getDefName() + "\n");
			}
			fragmentShader = result.toString();
		}

		return fragmentShader;
	}

	public abstract boolean drawBatch(SceneBase scene, SpriteBatch batch);

	public abstract void useProgram();

}
