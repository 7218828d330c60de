/*
 * Picks a localized relation label from flag strings in the you and rel arrays. Each public method
 * is one nested conditional whose string comes through the static context set by the full
 * constructor.
 */
package com.calnerix.parivar;

import android.content.Context;

import java.util.ArrayList;

public class UtiRelationsTwoLevelUp {

	/**
	 * Static and shared by every instance; the most recent constructor call decides it for all of
	 * them.
	 */
	static Context context;
	protected ArrayList<EntContact> contacts;
	protected UtiUtility utility;
	EntContact yourSelf, relative;
	String[] you, rel;
	int lnYou, lnRel;

	public UtiRelationsTwoLevelUp() {
		utility = new UtiUtility();
	}

	public UtiRelationsTwoLevelUp(Context con, ArrayList<EntContact> ct, EntContact yourSelf, EntContact relative, 
			String[] you, String[] rel, int lnYou, int lnRel) {
		
		this();		
		UtiRelationsTwoLevelUp.context = con;
		this.contacts = ct;
		this.yourSelf = yourSelf;
		this.relative = relative;
		this.you = you;
		this.rel = rel;
		this.lnYou = lnYou;
		this.lnRel = lnRel;
	}

	
	/**
	 * you[4] of "1" picks the plain labels, otherwise the husbands_ ones. you[8] of "1" picks the
	 * father's side, and rel[3] of "0" the female label. Example: you[4]="0", you[8]="1",
	 * rel[3]="1" gives husbands_fathers_father.
	 */
	public String twoUpLevelGPRelation(){		
		return (you[4].equals("1")) ? 
				((you[8].equals("1")) ?
					((rel[3].equals("0"))?context.getString(R.string.fathers_mother):context.getString(R.string.fathers_father)):
					((rel[3].equals("0"))?context.getString(R.string.mothers_mother):context.getString(R.string.mother_father))):
				((you[8].equals("1")) ?
					((rel[3].equals("0"))?context.getString(R.string.husbands_fathers_mother):context.getString(R.string.husbands_fathers_father)):
					((rel[3].equals("0"))?context.getString(R.string.husbands_mothers_mother):context.getString(R.string.husbands_mother_father)));
	}
	
	/**
	 * When rel[4] is "1", rel[3] of "1" gives the brother_respect label and other values the
	 * sister_lady label. When rel[4] is anything else, that mapping is swapped. you[13] picks the
	 * father's or mother's side in both cases.
	 */
	public String twoUpLevelGGPRelation(){
		return (rel[4].equals("1")) ? 
				((you[13].equals("1")) ?
					((rel[3].equals("1"))?context.getString(R.string.rel_fathers_brother_respect):context.getString(R.string.rel_fathers_sister_lady)):
					((rel[3].equals("1"))?context.getString(R.string.rel_mothers_brother_respect):context.getString(R.string.rel_mothers_sister_lady))):
				((you[13].equals("1")) ?
					((rel[3].equals("1"))?context.getString(R.string.rel_fathers_sister_lady):context.getString(R.string.rel_fathers_brother_respect)):
					((rel[3].equals("1"))?context.getString(R.string.rel_mothers_sister_lady):context.getString(R.string.rel_mothers_brother_respect)));
	}

	
	/**
	 * Uses the same branching as twoUpLevelGPRelation, with the parents_ labels in place of the
	 * grandparent ones.
	 */
	public String threeUpLevelGPRelation(){		
		return (you[4].equals("1")) ? 
				((you[8].equals("1")) ?
					((rel[3].equals("0"))?context.getString(R.string.fathers_parents_mother):context.getString(R.string.fathers_parents_father)):
					((rel[3].equals("0"))?context.getString(R.string.mothers_parents_mother):context.getString(R.string.mothers_parents_father))):
				((you[8].equals("1")) ?
					((rel[3].equals("0"))?context.getString(R.string.husbands_fathers_parents_mother):context.getString(R.string.husbands_fathers_parents_father)):
					((rel[3].equals("0"))?context.getString(R.string.husbands_mothers_parents_mother):context.getString(R.string.husbands_mother_parents_father)));
	}
}
