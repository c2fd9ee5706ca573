package com.allarix.wp.lib.gl;

/**
 * Parsed import data; success tells whether it can be used.
 */
public class LGImportData {
	/**
	 * Starts false, so the data counts as unusable until something sets it.
	 */
	public boolean success = false;
}
