/*
 * Axis-aligned screen box from (x1, y1) to (x2, y2), used to test labels for overlap.
 */
package com.qualatra.indoormap.view.poilayer;

public class ScreenRect {

	public float x1, x2;
	public float y1, y2;

	/**
	 * Edges are inclusive, so boxes that only touch count as intersecting.
	 */
	public boolean intersects(ScreenRect sr) {
		if (sr.x1 > x2) {
			return false;
		}

		if (sr.x2 < x1) {
			return false;
		}

		if (sr.y1 > y2) {
			return false;
		}

		if (sr.y2 < y1) {
			return false;
		}
		return true;
	}

	public boolean contains(ScreenRect sr) {
		if (sr.x1 >= this.x1 && sr.y1 >= this.y1 && sr.x2 <= this.x2
				&& sr.y2 <= this.y2) {
			return true;
		} else {
			return false;
		}
	}

}
