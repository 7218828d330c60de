/*
 * Maps a pair of contacts to a localized relation label chosen only from flag strings in the you
 * and rel arrays. Each public method is one nested conditional: index 3 of rel picks the label
 * variant, and index 4, 8, 13 or 18 picks the branch. The string is then fetched through the
 * static context, which the full constructor sets for all instances.
 */
package com.calnerix.parivar;

import android.content.Context;

import java.util.ArrayList;

public class UtiRelationsTwoLevelDown {

	/**
	 * Static and shared by every instance, so the most recent constructor call decides which
	 * context all of them use.
	 */
	static Context context;
	protected ArrayList<EntContact> contacts;
	protected UtiUtility utility;
	EntContact yourSelf, relative;
	String[] you, rel;
	int lnYou, lnRel;

	public UtiRelationsTwoLevelDown() {
		utility = new UtiUtility();
	}

	public UtiRelationsTwoLevelDown(Context con, ArrayList<EntContact> ct, EntContact yourSelf, EntContact relative, 
			String[] you, String[] rel, int lnYou, int lnRel) {
		
		this();		
		UtiRelationsTwoLevelDown.context = con;
		this.contacts = ct;
		this.yourSelf = yourSelf;
		this.relative = relative;
		this.you = you;
		this.rel = rel;
		this.lnYou = lnYou;
		this.lnRel = lnRel;
	}

	
	
	/**
	 * rel[4] of "1" picks the child labels, otherwise the in-law labels. rel[8] of "1" picks the
	 * sons_ prefix over daughters_, and rel[3] of "0" picks the female label. Example: rel[4]="1",
	 * rel[8]="0", rel[3]="0" gives daughters_daughter.
	 */
	public String twoDownLevelGPRelation(){		
		return (rel[4].equals("1")) ? 
				((rel[8].equals("1")) ?
					((rel[3].equals("0"))?context.getString(R.string.sons_daughter):context.getString(R.string.sons_son)):
					((rel[3].equals("0"))?context.getString(R.string.daughters_daughter):context.getString(R.string.daughters_son))):
				((rel[8].equals("1")) ?
					((rel[3].equals("0"))?context.getString(R.string.sons_daughterInLaw):context.getString(R.string.sons_sonInLaw)):
					((rel[3].equals("0"))?context.getString(R.string.daughters_daughterInLaw):context.getString(R.string.daughters_sonInLaw)));
	}

	/**
	 * you[3] chooses between father's and mother's labels, and rel[13] between brother and sister.
	 * rel[3] of "1" keeps the plain label, and other values give the lady variant.
	 */
	public String twoDownLevelGGPRelation(){		
		return (you[3].equals("1")) ? 
				((rel[13].equals("1")) ?
					((rel[3].equals("1"))?context.getString(R.string.rel_fathers_brother):context.getString(R.string.rel_fathers_brother_lady)):
					((rel[3].equals("1"))?context.getString(R.string.rel_fathers_sister):context.getString(R.string.rel_fathers_sister_lady))):
				((rel[13].equals("1")) ?
					((rel[3].equals("1"))?context.getString(R.string.rel_mothers_brother):context.getString(R.string.rel_mothers_brother_lady)):
					((rel[3].equals("1"))?context.getString(R.string.rel_mothers_sister):context.getString(R.string.rel_mothers_sister_lady)));
	}


	/**
	 * Uses the same table keyed on you[8] and rel[18], so rel must hold at least 19 entries.
	 */
	public String twoDownLevelGGGPRelation(){		
		return (you[8].equals("1")) ? 
				((rel[18].equals("1")) ?
					((rel[3].equals("1"))?context.getString(R.string.rel_fathers_brother):context.getString(R.string.rel_fathers_brother_lady)):
					((rel[3].equals("1"))?context.getString(R.string.rel_fathers_sister):context.getString(R.string.rel_fathers_sister_lady))):
				((rel[18].equals("1")) ?
					((rel[3].equals("1"))?context.getString(R.string.rel_mothers_brother):context.getString(R.string.rel_mothers_brother_lady)):
					((rel[3].equals("1"))?context.getString(R.string.rel_mothers_sister):context.getString(R.string.rel_mothers_sister_lady)));
	}

	/**
	 * Works like twoDownLevelGPRelation, but rel[13] chooses the sons_ prefix and grandchild
	 * labels replace child labels.
	 */
	public String threeDownLevelGPRelation(){		
		return (rel[4].equals("1")) ? 
				((rel[13].equals("1")) ?
					((rel[3].equals("0"))?context.getString(R.string.sons_granddaughter):context.getString(R.string.sons_grandson)):
					((rel[3].equals("0"))?context.getString(R.string.daughters_granddaughter):context.getString(R.string.daughters_grandson))):
				((rel[13].equals("1")) ?
					((rel[3].equals("0"))?context.getString(R.string.sons_granddaughterInLaw):context.getString(R.string.sons_grandsonInLaw)):
					((rel[3].equals("0"))?context.getString(R.string.daughters_granddaughterInLaw):context.getString(R.string.daughters_grandsonInLaw)));
	}
}
