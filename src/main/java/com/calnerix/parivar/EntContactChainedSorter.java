/*
 * Combines comparators in the order they are given: the first non-zero result decides, later
 * comparators only break ties, and a pair that ties on all of them compares equal.
 */
package com.calnerix.parivar;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class EntContactChainedSorter implements Comparator<EntContact> {
	private List<Comparator<EntContact>> listComparators;

	public EntContactChainedSorter(Comparator<EntContact>... comparators) {
		this.listComparators = Arrays.asList(comparators);
	}

	@Override
	public int compare(EntContact a, EntContact b) {
		for (Comparator<EntContact> comparator : listComparators) {
			int result = comparator.compare(a, b);
			if (result != 0) {
				return result;
			}
		}
		// With no comparators at all, every pair compares equal.
		return 0;
	}
}
