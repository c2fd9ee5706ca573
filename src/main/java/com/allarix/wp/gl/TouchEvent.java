package com.allarix.wp.gl;

/**
 * One queued touch position, in pixels.
 */
public class TouchEvent {
	/**
	 * Public and mutable: whoever queues the event sets both fields directly.
	 */
	public float x;
	public float y;
}
