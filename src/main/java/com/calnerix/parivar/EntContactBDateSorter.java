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
		// If either birth date is null the result is 0. Such contacts tie with everyone, and order
		// falls to the next comparator.
		return (a.getBirthDate() != null && b.getBirthDate() != null) ? a.getBirthDate().compareTo(b.getBirthDate()) : 0;
	}
}
