/*
 * Turns two contacts on the same generation into a localized relation label, chosen from flag
 * strings in the you and rel arrays and from two birth dates. A caller builds an instance with the
 * full constructor and then calls a public method. sameLevelsameParentRelation and its Step
 * variant pick one of four private label builders by each side's index-4 flag, and may first swap
 * in spouse or relative birth dates. The GP and GGP methods pick father's or mother's brother or
 * sister labels. Every label is read from string resources through the static context.
 */
package com.calnerix.parivar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

public class UtiRelationsSameLevel {

	/**
	 * Static, so each constructor call replaces the context for every instance of this class. An
	 * instance made with the no-argument constructor uses whatever was set last, and a label
	 * lookup throws NullPointerException if nothing was ever set.
	 */
	static Context context;
	protected ArrayList<EntContact> contacts;
	protected UtiUtility utility;
	EntContact yourSelf, relative;
	/**
	 * Flags are compared as strings at indices 2 to 5, 8 and 13, so each array must be long enough
	 * for the method called.
	 */
	String[] you, rel;
	int lnYou, lnRel;
	/**
	 * These start as the constructor's values, but sameLevelsameParentRelation and its Step
	 * variant overwrite them. A second call on the same instance can therefore see the spouse or
	 * relative dates left by the first call.
	 */
	Date yourBDay, relativeBDay;
	boolean bdCompare;		
	
	/**
	 * Only builds the lookup helper; the arrays, dates and contacts stay null, so the public
	 * methods need the full constructor.
	 */
	public UtiRelationsSameLevel() {
		utility = new UtiUtility();
	}

	public UtiRelationsSameLevel(Context con, ArrayList<EntContact> ct, EntContact yourSelf, EntContact relative, 
			String[] you, String[] rel, int lnYou, int lnRel, Date yourBDay, Date relativeBDay, boolean bdCompare) {
		
		this();		
		UtiRelationsSameLevel.context = con;
		this.contacts = ct;
		this.yourSelf = yourSelf;
		this.relative = relative;
		this.you = you;
		this.rel = rel;
		this.lnYou = lnYou;
		this.lnRel = lnRel;
		this.yourBDay = yourBDay;
		this.relativeBDay = relativeBDay;
		this.bdCompare = bdCompare;
	}

	
	public String sameLevelsameParentRelation(){
		String sRelation = "";
		
		// Equal values at indices 2 and 5 on both sides return a spouse label at once: rel[3] of
		// "0" gives wife, anything else gives husband.
		if(you[2].equals(rel[2]) && you[5].equals(rel[5])) {
			sRelation = (rel[3].equals("0") ? context.getString(R.string.wife) : context.getString(R.string.husband));
		}
		else {
			// If either length is 9 or less, no branch runs and the empty string is returned.
			if((lnYou > 9) && (lnRel > 9)) {
				if(you[4].equals("1")){
					if(rel[4].equals("1")){
						sRelation = sameLevelsameParentYouPriRelPri(rel[3], yourBDay, relativeBDay, bdCompare);							
					}
					else{
						// The relative's own birth date replaces the one passed in. bdCompare is
						// recomputed so that the builder never calls compareTo on a null date.
						relativeBDay = relative.getBirthDate();
						// The flag follows the new dates: true only when both are present.
						bdCompare = yourBDay != null && relativeBDay != null;
						sRelation = sameLevelsameParentYouPriRelSec(rel[3], yourBDay, relativeBDay, bdCompare);
					}
				}
				else{
					// When your index-4 flag is not "1", ages are compared using your spouse's
					// birth date, looked up by id in contacts.
					yourBDay = utility.getRequiredContact(contacts, yourSelf.getSpouseId()).getBirthDate();
					bdCompare = yourBDay != null && relativeBDay != null;
					if(rel[4].equals("1")){
						sRelation = sameLevelsameParentYouSecRelPri(you[3], rel[3], yourBDay, relativeBDay, bdCompare);
					}
					else{
						relativeBDay = relative.getBirthDate();
						bdCompare = yourBDay != null && relativeBDay != null;
						sRelation = sameLevelsameParentYouSecRelSec(you[3], rel[3], yourBDay, relativeBDay, bdCompare);		
					}
				}
			}
		}
		
		return sRelation;
	}

	/**
	 * Uses the same branching as sameLevelsameParentRelation, but puts a step label in front when
	 * isStepRelation finds a differing father or mother id.
	 */
	public String sameLevelsameParentRelationStep(){
		String sRelation = "";
		boolean bIsStep = false;
		
		if(you[2].equals(rel[2]) && you[5].equals(rel[5])) {
			sRelation = (rel[3].equals("0") ? context.getString(R.string.wife) : context.getString(R.string.husband));
		}
		else {
			if((lnYou > 9) && (lnRel > 9)) {
				if(you[4].equals("1")){
					if(rel[4].equals("1")){
						String sStep = "";
						bIsStep = isStepRelation(yourSelf, this.relative);
						if(bIsStep){							
							if(rel[3].equals("0")) sStep = context.getString(R.string.step_female);
							else sStep = context.getString(R.string.step_male);
						}
						// The space is added even when sStep is empty, so a non-step result begins
						// with a space before the relation label.
						sStep += " " + sameLevelsameParentYouPriRelPri(rel[3], yourBDay, this.relativeBDay, this.bdCompare);
						sRelation = sStep;
					}
					else{
						String sStep = "";
						// The relative's spouse, not the relative, is tested against you for
						// shared parents.
						bIsStep = isStepRelation(yourSelf, utility.getRequiredContact(contacts, this.relative.getSpouseId()));
						if(bIsStep){
							if(rel[3].equals("0")) sStep = context.getString(R.string.step_female);
							else sStep = context.getString(R.string.step_male);
						}
						this.relativeBDay = relative.getBirthDate();
						this.bdCompare = this.yourBDay != null && this.relativeBDay != null;
						sRelation = sStep + " " + sameLevelsameParentYouPriRelSec(rel[3], this.yourBDay, this.relativeBDay, this.bdCompare);
					}
				}
				else{
					this.yourBDay = utility.getRequiredContact(contacts, this.yourSelf.getSpouseId()).getBirthDate();
					this.bdCompare = this.yourBDay != null && relativeBDay != null;
					
					String sStep = "";
					// Your spouse is looked up a second time here, and it is the spouse's parents
					// that are compared with the relative's.
					bIsStep = isStepRelation(utility.getRequiredContact(contacts, this.yourSelf.getSpouseId()), this.relative);
					if(bIsStep){
						if(rel[3].equals("0")) sStep = context.getString(R.string.step_female);
						else sStep = context.getString(R.string.step_male);
					}
					
					if(rel[4].equals("1")){
						sRelation = sStep + " " + sameLevelsameParentYouSecRelPri(you[3], rel[3], yourBDay, relativeBDay, bdCompare);
					}
					else{
						this.relativeBDay = relative.getBirthDate();
						bdCompare = this.yourBDay != null && relativeBDay != null;
						sRelation = sStep + " " + sameLevelsameParentYouSecRelSec(you[3], rel[3], this.yourBDay, relativeBDay, bdCompare);		
					}
				}
			}
		}
		
		return sRelation;
	}
	
	
	
	/**
	 * you[8] of "1" selects the father's-side labels, otherwise the mother's-side ones. rel[8] of
	 * "1" selects brother over sister, and rel[3] of "1" selects the plain label over its lady
	 * variant.
	 */
	public String sameLevelsameGPRelation(){		
		return (you[8].equals("1")) ? 
				((rel[8].equals("1"))?((rel[3].equals("1"))?context.getString(R.string.rel_fathers_brother):context.getString(R.string.rel_fathers_brother_lady)):
										((rel[3].equals("1"))?context.getString(R.string.rel_fathers_sister):context.getString(R.string.rel_fathers_sister_lady))):
				((rel[8].equals("1"))?((rel[3].equals("1"))?context.getString(R.string.rel_mothers_brother):context.getString(R.string.rel_mothers_brother_lady)):
										((rel[3].equals("1"))?context.getString(R.string.rel_mothers_sister):context.getString(R.string.rel_mothers_sister_lady)));
	}
	
	
	/**
	 * Uses the same choice of labels as sameLevelsameGPRelation, driven by index 13 instead of
	 * index 8.
	 */
	public String sameLevelsameGGPRelation(){
		return (you[13].equals("1")) ? 
				((rel[13].equals("1"))?((rel[3].equals("1"))?context.getString(R.string.rel_fathers_brother):context.getString(R.string.rel_fathers_brother_lady)):
										((rel[3].equals("1"))?context.getString(R.string.rel_fathers_sister):context.getString(R.string.rel_fathers_sister_lady))):
				((rel[13].equals("1"))?((rel[3].equals("1"))?context.getString(R.string.rel_mothers_brother):context.getString(R.string.rel_mothers_brother_lady)):
										((rel[3].equals("1"))?context.getString(R.string.rel_mothers_sister):context.getString(R.string.rel_mothers_sister_lady)));
	}
	
	
	/**
	 * Age decides the label only when bdCompare is true. A negative compareTo (your date earlier)
	 * gives the younger label, a positive one gives the elder label, and equal dates give the
	 * plain sister or brother. Example: you born 1990, relative born 1995, relGen "0" gives
	 * younger_sister. bdCompare is tested first, which keeps compareTo from running when it is
	 * false.
	 */
	private String sameLevelsameParentYouPriRelPri(String relGen, Date yourBDay, Date relativeBDay, boolean bdCompare) {
		return (relGen.equals("0"))?((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.younger_sister):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.elder_sister):context.getString(R.string.sister))):
					((bdCompare&&((yourBDay.compareTo(relativeBDay) < 0)))?context.getString(R.string.younger_brother):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.elder_brother):context.getString(R.string.brother)));
	}
	
	/**
	 * Follows the same age rule; relGen "0" picks the brother's wife labels, and any other value
	 * the sister's husband labels.
	 */
	private String sameLevelsameParentYouPriRelSec(String relGen, Date yourBDay, Date relativeBDay, boolean bdCompare) {
		return (relGen.equals("0"))?((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.younger_brothers_wife):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.elder_brother_wife):context.getString(R.string.brothers_wife))):
					((bdCompare&&((yourBDay.compareTo(relativeBDay) < 0)))?context.getString(R.string.younger_sisters_husband):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.elder_sisters_husband):context.getString(R.string.sisters_husband)));
	}


	/**
	 * youGen "0" picks the ladies_husbands_ labels and any other value the gents_wifes_ labels.
	 * relGen "0" then picks sister over brother, and the dates choose younger, elder or plain as
	 * above.
	 */
	private String sameLevelsameParentYouSecRelPri(String youGen, String relGen, Date yourBDay, Date relativeBDay, boolean bdCompare) {
		return (youGen.equals("0"))?((relGen.equals("0"))?
						((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.ladies_husbands_younger_sister):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.ladies_husbands_elder_sister):context.getString(R.string.ladies_husbands_sister))):
						((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.ladies_husbands_younger_brother):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.ladies_husbands_elder_brother):context.getString(R.string.ladies_husbands_brother)))):
					((relGen.equals("0"))?
						((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.gents_wifes_younger_sister):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.gents_wifes_elder_sister):context.getString(R.string.gents_wifes_sister))):
						((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.gents_wifes_younger_brother):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.gents_wifes_elder_brother):context.getString(R.string.gents_wifes_brother))));
	}

	
	/**
	 * Has the same layout as the previous builder, with brother's wife and sister's husband labels
	 * in place of sister and brother.
	 */
	private String sameLevelsameParentYouSecRelSec(String youGen, String relGen, Date yourBDay, Date relativeBDay, boolean bdCompare) {
		return (youGen.equals("0"))?((relGen.equals("0"))?
						((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.ladies_husbands_younger_brothers_wife):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.ladies_husbands_elder_brother_wife):context.getString(R.string.ladies_husbands_brothers_wife))):
						((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.ladies_husbands_younger_sisters_husband):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.ladies_husbands_elder_sisters_husband):context.getString(R.string.ladies_husbands_sisters_husband)))):
					((relGen.equals("0"))?
						((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.gents_wifes_younger_brothers_wife):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.gents_wifes_elder_brother_wife):context.getString(R.string.gents_wifes_brothers_wife))):
						((bdCompare&&(yourBDay.compareTo(relativeBDay) < 0))?context.getString(R.string.gents_wifes_younger_sisters_husband):((bdCompare&&(yourBDay.compareTo(relativeBDay) > 0))?context.getString(R.string.gents_wifes_elder_sisters_husband):context.getString(R.string.gents_wifes_sisters_husband))));
	}
	
	
	// A step relation exists when the two contacts do not share both parents
	boolean isStepRelation(EntContact you, EntContact rel){
		boolean bStep = false;
		bStep = (you.getFatherId() != rel.getFatherId()) || (you.getMotherId() != rel.getMotherId());
		return bStep;
	}

}
