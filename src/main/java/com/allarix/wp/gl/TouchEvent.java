// Stand-in: written for this build (the class was missing). Only what Scene reads.
package com.allarix.wp.gl;

/**
 * One queued touch position, in pixels.
 */
public class TouchEvent {
	public float x;
	public float y;
}
