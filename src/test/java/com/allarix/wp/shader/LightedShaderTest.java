/*
 * Checks that LightedShader.drawModel sets the model's two light percentages as float uniforms,
 * first then second, before one draw call. RecordingGLES20 shadows GLES20, so glUniform1f and
 * glDrawArrays append to the shared calls list instead of reaching GL.
 */
package com.allarix.wp.shader;

import static org.junit.Assert.assertEquals;

import android.opengl.GLES20;

import com.allarix.wp.gl.Scene;
import com.allarix.wp.lib.gl.Model;
import com.allarix.wp.settings.MyParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/** The lighted shader's draw of one model, through GL calls recorded in order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LightedShaderTest.RecordingGLES20.class)
public class LightedShaderTest {

	/**
	 * The assert compares the whole list, so it expects nothing but this one draw's calls here.
	 */
	static final List<String> calls = new ArrayList<String>();

	@Implements(GLES20.class)
	public static class RecordingGLES20 {
		@Implementation
		protected static void glUniform1f(int location, float x) {
			calls.add("uniform " + x);
		}

		@Implementation
		protected static void glDrawArrays(int mode, int first, int count) {
			calls.add("draw");
		}
	}

	/** A one-triangle model with its own light percentages. */
	static class LitModel extends Model implements LightedShader.ShaderGetLightColor {
		LitModel() {
			super(new Scene(RuntimeEnvironment.getApplication(), new MyParams()));
			initialize();
		}
		@Override public float[] getPositionData() { return new float[9]; }
		@Override public float[] getTexCoordsAtlasData() { return new float[6]; }
		@Override public FloatBuffer getTexCoordsAtlas() { return allocateBuffer(new float[6]); }
		@Override public BatchId getBatchId() { return null; }
		@Override public float[] getLightColor() { return new float[] { 1, 1, 1, 1 }; }
		@Override public float[] getLightColor2() { return new float[] { 1, 1, 1, 1 }; }
		/**
		 * The two percentages differ, so the recorded order shows which uniform was set first.
		 */
		@Override public float getLightPercColor() { return 0.25f; }
		@Override public float getLightPercColor2() { return 0.75f; }
	}

	@Test
	public void modelIsDrawnWithItsOwnLightValues() {
		new LightedShader(RuntimeEnvironment.getApplication(), true, 0).drawModel(new LitModel());
		assertEquals("[uniform 0.25, uniform 0.75, draw]", calls.toString());
	}
}
