/*
 * Orders contacts by their raw stored name, without the "late" title, in case-sensitive String
 * order, through one shared instance.
 */
package com.calnerix.parivar;

import java.util.Comparator;

public class EntContactNameSorter implements Comparator<EntContact> {
	private static final EntContactNameSorter instance = new EntContactNameSorter();

	public static EntContactNameSorter getInstance() {
		return instance;
	}

	EntContactNameSorter(){}

	@Override
	public int compare(EntContact a, EntContact b) {
		// A null name on either side throws NullPointerException.
		return a.getNameWithoutTitle().compareTo(b.getNameWithoutTitle());
	}
}
