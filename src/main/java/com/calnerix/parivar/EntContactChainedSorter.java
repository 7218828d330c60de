package com.calnerix.parivar;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class EntContactChainedSorter implements Comparator<EntContact> {
	private List<Comparator<EntContact>> listComparators;

	public EntContactChainedSorter(Comparator<EntContact>... comparators) {
		this.listComparators = Arrays.asList(comparators);
	}

	/**
	 * Returns the first non-zero result, in the order the comparators were passed. With no
	 * comparators every pair is equal.
	 */
	@Override
	public int compare(EntContact emp1, EntContact emp2) {
		for (Comparator<EntContact> comparator : listComparators) {
			int result = comparator.compare(emp1, emp2);
			if (result != 0) {
				return result;
			}
		}
		return 0;
	}
}
