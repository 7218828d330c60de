/*
 * Orders contacts by their relations string in case-sensitive lexical order, through one shared
 * instance.
 */
package com.calnerix.parivar;

import java.util.Comparator;

public class EntContactRelationSorter implements Comparator<EntContact> {
	private static final EntContactRelationSorter instance = new EntContactRelationSorter();

	public static EntContactRelationSorter getInstance() {
		return instance;
	}

	EntContactRelationSorter(){}

	@Override
	public int compare(EntContact a, EntContact b) {
		// A null relations value on either side throws NullPointerException.
		return a.getRelations().compareTo(b.getRelations());
	}
}
