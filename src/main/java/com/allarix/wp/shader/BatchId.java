/*
 * Identifies a sprite batch by pass, shader type, texture resource id and shader id, which
 * equals(BatchId) compares, two null ids matching.
 */
package com.allarix.wp.shader;

public class BatchId {
	
	public int pass;
	public ShaderManagerBase.ShaderType shaderType;
	public int textureResId;
	public ShaderId shaderId;
	
	public boolean equals(BatchId id)
	{
		return pass == id.pass && shaderType == id.shaderType && textureResId == id.textureResId && (this.shaderId == null ? id.shaderId == null : shaderId.equals(id.shaderId));
	}

}
