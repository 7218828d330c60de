package com.calnerix.parivar;

import java.util.Comparator;

public class EntContactBDateSorter implements Comparator<EntContact> {
	/**
	 * Holds no state, so one shared instance serves every caller.
	 */
	private static final EntContactBDateSorter instance = new EntContactBDateSorter();

	public static EntContactBDateSorter getInstance() {
		return instance;
	}

	EntContactBDateSorter(){}

	@Override
	public int compare(EntContact a, EntContact b) {
		// A contact without a birth date comes after those with one. Two without tie, and order
		// falls to the next comparator.
		if (a.getBirthDate() == null || b.getBirthDate() == null) return Boolean.compare(a.getBirthDate() == null, b.getBirthDate() == null);
		return a.getBirthDate().compareTo(b.getBirthDate());
	}
}
