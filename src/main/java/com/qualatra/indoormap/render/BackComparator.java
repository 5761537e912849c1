/*
 * Orders Back items by ascending rendingLevel, so lower levels sort first and equal levels compare
 * as equal.
 */
package com.qualatra.indoormap.render;

import com.qualatra.indoormap.dao.Back;

import java.util.Comparator;

public class BackComparator implements Comparator<Back> {

	@Override
	public int compare(Back b1, Back b2) {
		return b1.rendingLevel < b2.rendingLevel ? -1 : (b1.rendingLevel > b2.rendingLevel ? 1 : 0);
	}

}
