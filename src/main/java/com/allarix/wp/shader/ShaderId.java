/*
 * Numeric shader id built as a bit set of pushed defs, which are kept for #define generation;
 * equality compares only the id.
 */
package com.allarix.wp.shader;

import java.util.ArrayList;

public class ShaderId {
	
	public interface IShaderDef {
		public int getDefId();
		public String getDefName();
	}
	
	public ArrayList<IShaderDef> shaderDefs = new ArrayList<IShaderDef>();
	
	protected int mId;
	
	public ShaderId() {
	}

	public ShaderId(int id) {
		mId = id;
	}
	
	public boolean equals(Object o) {
		return o instanceof ShaderId && mId == ((ShaderId)o).getUniqueId();
	}
	
	public int getUniqueId() {
		return mId;
	}
	
	/**
	 * Recomputes the id from scratch as the sum of 2^defId, so defs 0 and 2 give 5; a def pushed
	 * twice counts twice.
	 */
	public void pushDef(IShaderDef sd)
	{
		shaderDefs.add(sd);
		mId = 0;
		for (IShaderDef isd : shaderDefs) {
			mId += Math.pow(2, isd.getDefId());
		}
	}

}
