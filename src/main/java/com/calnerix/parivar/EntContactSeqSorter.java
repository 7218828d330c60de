/*
 * Orders contacts by ascending sibling sequence number, through one shared instance.
 */
package com.calnerix.parivar;

import java.util.Comparator;

public class EntContactSeqSorter implements Comparator<EntContact> {
	private static final EntContactSeqSorter instance = new EntContactSeqSorter();

	public static EntContactSeqSorter getInstance() {
		return instance;
	}

	EntContactSeqSorter(){}

	@Override
	public int compare(EntContact a, EntContact b) {
		// Explicit comparisons rather than subtraction avoid int overflow; for example, 2 against
		// 5 gives -1 and 5 against 5 gives 0.
		return a.getSiblingSeq() < b.getSiblingSeq() ? -1 : a.getSiblingSeq() == b.getSiblingSeq() ? 0 : 1;
	}
}
