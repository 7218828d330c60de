/*
 * Builds the display name for a relative one generation above the user by testing "1"/"0" flags in
 * the String arrays you and rel and returning a localized string from the Android resources. The
 * constructor stores the context, contact list, both contacts, both flag arrays and two birth
 * dates. The three public methods read those fields; the grandparent method also overwrites
 * yourBDay, relativeBDay and bdCompare before passing them to one of sixteen private helpers. Each
 * helper chooses an elder, younger or plain wording by comparing the two dates.
 */
package com.calnerix.parivar;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

// Relation names for relatives one generation above you
public class UtiRelationsOneLevelUp {
    /**
     * Static, so every construction replaces the context seen by all instances, including those
     * built earlier.
     */
    static Context context;
    protected UtiUtility utility = new UtiUtility();
    protected ArrayList<EntContact> contacts;
    EntContact yourSelf, relative;
    /**
     * Flag arrays indexed by position: index 3 picks male ("1") or female ("0") strings, index 4
     * decides whether your own parents or your spouse's are used, and indexes 8 and 13 pick the
     * father's or mother's side at different generations.
     */
    String[]  you, rel;
    int lnYou, lnRel;
    /**
     * yourBDay starts as the constructor's value; oneUpLevelGPRelation may replace it with the
     * birth date of your parent or your spouse's parent, so a second call sees the replaced date.
     */
    Date yourBDay, relativeBDay;
    /**
     * Set again each time a date is replaced: true only while both dates are present.
     */
    boolean bdCompare;

    public UtiRelationsOneLevelUp() {
    }

    /**
     * Stores the arguments by reference, so the arrays and list stay shared with the caller and
     * later changes made there are seen by these methods.
     */
    public UtiRelationsOneLevelUp(Context con,
                                  ArrayList<EntContact> ct,
                                  EntContact your, EntContact rela,
                                  String[] y, String[] r,
                                  int lnY, int lnR,
                                  Date yBD, Date rBD,
                                  boolean bc) {
        this();
        context = con;
        contacts = ct;
        yourSelf = your;
        relative = rela;
        you = y;
        rel = r;
        lnYou = lnY;
        lnRel = lnR;
        yourBDay = yBD;
        relativeBDay = rBD;
        bdCompare = bc;
    }

    /**
     * Adds a step prefix whenever the relative's ID differs from the recorded parent ID, then
     * appends the mother or father wording; it always returns a non-null string.
     */
    public String oneUpLevelParentRelation() {
        String s, st = "";
        // "1" means the relative is compared against your own parents; otherwise the comparison is
        // made against your spouse's parents.
        if (you[4].equals("1")) {
            // Your own parent
            if (rel[3].equals("0")) {
                // Female relation
                if ( yourSelf.getMotherId() != relative.getID()) {
                    // Reached when your recorded mother ID is not the relative's ID, so a female
                    // relative one level up is named as a step-mother.
                    st = context.getString(R.string.step_female);
                }
                // With no step prefix, st stays empty and the result starts with the space, for
                // example " " followed by the mother string.
                s = st + " " + context.getString(R.string.mother);
            } else {
                if ( yourSelf.getFatherId() != relative.getID()) {
                    st = context.getString(R.string.step_male);
                }
                // Male relation
                s = st + " " + context.getString(R.string.father);
            }
        } else {
            // Your spouse's parent
            EntContact sp = utility.getRequiredContact(contacts, yourSelf.getSpouseId());
            // Same test as above, but against the spouse's parent IDs, which yields the in-law
            // forms.
            if (rel[3].equals("0")) {
                if ( sp.getMotherId() != relative.getID()) {
                    st = context.getString(R.string.step_female);
                }
                // Female relation
                s = st + " " + context.getString(R.string.motherInLaw);
            } else {
                // Male relation
                if ( sp.getFatherId() != relative.getID()) {
                    st = context.getString(R.string.step_male);
                }
                // The step prefix for a father-in-law is added only when the spouse's father ID
                // differs from the relative's ID.
                s = st + " " + context.getString(R.string.fatherInLaw);
            }
        }
        return s;
    }

    /**
     * Picks a side from you[8], loads that parent's birth date, and then branches on the
     * relative's gender (rel[3]), your status (you[4]) and the relative's status (rel[4]) to
     * choose one of eight helpers for that side.
     */
    public String oneUpLevelGPRelation() {
        // Grand parent relation
        String s;
        if (you[8].equals("1")) { // related through the father's side
            if (you[4].equals("1")) {
                // Your father's birth date becomes yourBDay; if he is not found, yourBDay keeps
                // the constructor's value.
                EntContact father = utility.getRequiredContact(contacts, yourSelf.getFatherId());
                if (father != null) yourBDay = father.getBirthDate();
            } else {
                EntContact spouse = utility.getRequiredContact(contacts, yourSelf.getSpouseId());
                // The spouse must be found before the spouse's father can be looked up; the null
                // check covers only the father-in-law.
                EntContact fatherInLaw = utility.getRequiredContact(contacts, spouse.getFatherId());
                if (fatherInLaw != null) yourBDay = fatherInLaw.getBirthDate();
            }
            // The flag is true only when both dates are non-null.
            bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
            // A male relative with rel[4] "1" gets a brother wording, and a male with rel[4] "0"
            // gets a sister's-husband wording, because the blood tie runs through his wife.
            if (rel[3].equals("1")) {
                if (you[4].equals("1")) {
                    if (rel[4].equals("1")) {
                        s = oneUpLevelsameGPFatherBroYouPriRelPri(yourBDay, relativeBDay, bdCompare);
                    } else {
                        // For a relative related through marriage, the relative's own birth date
                        // replaces relativeBDay, so the parent is compared with the in-law and not
                        // with the blood sibling; the field keeps this date afterwards.
                        relativeBDay = relative.getBirthDate();

                        bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                        s = oneUpLevelsameGPFatherSisYouPriRelSec(yourBDay, relativeBDay, bdCompare);
                    }
                } else {
                    bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                    if (rel[4].equals("1")) {
                        // Here you are not primary, so the spouse's-father wording is used.
                        s = oneUpLevelsameGPFatherBroYouSecRelPri(yourBDay, relativeBDay, bdCompare);
                    } else {
                        relativeBDay = relative.getBirthDate();
                        bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                        s = oneUpLevelsameGPFatherSisYouSecRelSec(yourBDay, relativeBDay, bdCompare);
                    }
                }
            } else { // Relative is Female
                if (you[4].equals("1")) {
                    if (rel[4].equals("1")) {
                        // A female relative with rel[4] "1" is the father's sister.
                        s = oneUpLevelsameGPFatherSisYouPriRelPri(yourBDay, relativeBDay, bdCompare);
                    } else {
                        relativeBDay = relative.getBirthDate();
                        bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                        // A female relative with rel[4] "0" is named as the father's brother's
                        // wife.
                        s = oneUpLevelsameGPFatherBroYouPriRelSec(yourBDay, relativeBDay, bdCompare);
                    }
                } else {
                    bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                    if (rel[4].equals("1")) {
                        s = oneUpLevelsameGPFatherSisYouSecRelPri(yourBDay, relativeBDay, bdCompare);
                    } else {
                        relativeBDay = relative.getBirthDate();
                        bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                        s = oneUpLevelsameGPFatherBroYouSecRelSec(yourBDay, relativeBDay, bdCompare);
                    }
                }
            }
        } else {
            // related through the mother's side
            if (you[4].equals("1")) {
                // Mother's side: your mother's birth date becomes yourBDay when she is found.
                EntContact mother = utility.getRequiredContact(contacts, yourSelf.getMotherId());
                if (mother != null) yourBDay = mother.getBirthDate();
            } else {
                EntContact spouse = utility.getRequiredContact(contacts, yourSelf.getSpouseId());
                // The mother-in-law lookup depends on the spouse lookup that comes before it; only
                // the mother-in-law result is null-checked.
                EntContact motherInLaw = utility.getRequiredContact(contacts, spouse.getMotherId());
                if (motherInLaw != null) yourBDay = motherInLaw.getBirthDate();
            }
            // Recomputed after yourBDay may have changed, so bdCompare matches the dates passed to
            // the helpers below.
            bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
            if (rel[3].equals("1")) {
                if (you[4].equals("1")) {
                    if (rel[4].equals("1")) {
                        // The helper receives the constructor's relativeBDay, because only the
                        // spouse branches replace it.
                        s = oneUpLevelsameGPMotherBroYouPriRelPri(yourBDay, relativeBDay, bdCompare);
                    } else {
                        relativeBDay = relative.getBirthDate();
                        bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                        s = oneUpLevelsameGPMotherSisYouPriRelSec(yourBDay, relativeBDay, bdCompare);
                    }
                } else {
                    bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                    if (rel[4].equals("1")) {
                        s = oneUpLevelsameGPMotherBroYouSecRelPri(yourBDay, relativeBDay, bdCompare);
                    } else {
                        relativeBDay = relative.getBirthDate();
                        bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                        s = oneUpLevelsameGPMotherSisYouSecRelSec(yourBDay, relativeBDay, bdCompare);
                    }
                }
            } else { // Relative is Female
                if (you[4].equals("1")) {
                    if (rel[4].equals("1")) {
                        s = oneUpLevelsameGPMotherSisYouPriRelPri(yourBDay, relativeBDay, bdCompare);
                    } else {
                        relativeBDay = relative.getBirthDate();
                        bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                        // A female relative related by marriage on the mother's side is named as
                        // the mother's brother's wife.
                        s = oneUpLevelsameGPMotherBroYouPriRelSec(yourBDay, relativeBDay, bdCompare);
                    }
                } else {
                    bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                    if (rel[4].equals("1")) {
                        s = oneUpLevelsameGPMotherSisYouSecRelPri(yourBDay, relativeBDay, bdCompare);
                    } else {
                        relativeBDay = relative.getBirthDate();
                        bdCompare = yourBDay != null && relativeBDay != null; // both BD's r available
                        s = oneUpLevelsameGPMotherBroYouSecRelSec(yourBDay, relativeBDay, bdCompare);
                    }
                }
            }
        }
        // Every one of the eight leaf branches assigns s, so s is always set here.
        return s;
    }

    /**
     * No dates are used; the side comes from you[13], brother or sister from rel[8], and gender
     * from rel[3]. Males get the respectful form and females the lady form.
     */
    public String oneUpLevelGGPRelation() {
        // Great Grand Parent relation
        if (you[13].equals("1")) { // related through the father's side
            if (rel[8].equals("1")) { // relative is fathers brother
                if (rel[3].equals("1")) { // Male
                    // Male relative on the father's-brother line returns the respectful wording.
                    return context.getString(R.string.rel_fathers_brother_respect);
                } else { // Female
                    return context.getString(R.string.rel_fathers_brother_lady);
                }
            } else { // relative is fathers sister
                if (rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_fathers_sister_respect);
                } else { // Female
                    return context.getString(R.string.rel_fathers_sister_lady);
                }
            }
        } else { // related through the mother's side
            if (rel[8].equals("1")) { // relative is mothers brother
                if (rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_mothers_brother_respect);
                } else { // Female
                    return context.getString(R.string.rel_mothers_brother_lady);
                }
            } else { // relative is mothers sister
                if (rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_mothers_sister_respect);
                } else { // Female
                    return context.getString(R.string.rel_mothers_sister_lady);
                }
            }
        }
    }

    /**
     * A negative compareTo means the parent's date comes first, so the relative is younger; a
     * positive one means the relative is elder. Equal dates, or bdCompare false, give the plain
     * wording. Because the && short-circuits when bdCompare is false, compareTo never runs on a
     * null date.
     */
    private String oneUpLevelsameGPFatherBroYouPriRelPri(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your father's brother
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.fathers_younger_brother) :
               (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.fathers_elder_brother) : context.getString(R.string.fathers_brother);
    }

    /**
     * Same ordering rule, but relativeBDay here is the wife's own birth date set in the caller.
     */
    private String oneUpLevelsameGPFatherBroYouPriRelSec(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your father's brother's wife
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.fathers_younger_brothers_wife) :
               (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.fathers_elder_brothers_wife) : context.getString(R.string.fathers_brothers_wife);
    }

    /**
     * Reached when you[4] is not "1"; yourBDay is the spouse's father's date when he was found.
     */
    private String oneUpLevelsameGPFatherBroYouSecRelPri(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your spouse's father's brother
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.spouses_fathers_younger_brother) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.spouses_fathers_elder_brother) : context.getString(R.string.spouses_fathers_brother);
    }

    /**
     * Both dates were refreshed by the caller just before this call, so bdCompare is current.
     */
    private String oneUpLevelsameGPFatherBroYouSecRelSec(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your spouse's father's brother's wife
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.spouses_fathers_younger_brothers_wife) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.spouses_fathers_elder_brothers_wife) : context.getString(R.string.spouses_fathers_brothers_wife);
    }

    /**
     * A father's sister born after your father gets the younger wording.
     */
    private String oneUpLevelsameGPFatherSisYouPriRelPri(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your father's sister
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.fathers_younger_sister) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.fathers_elder_sister) : context.getString(R.string.fathers_sister);
    }

    /**
     * The husband's birth date is compared with your father's date to pick elder or younger.
     */
    private String oneUpLevelsameGPFatherSisYouPriRelSec(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your father's sister's husband
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.fathers_younger_sisters_husband) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.fathers_elder_sisters_husband) : context.getString(R.string.fathers_sisters_husband);
    }

    /**
     * Spouse's father's sister, ordered against the spouse's father's birth date.
     */
    private String oneUpLevelsameGPFatherSisYouSecRelPri(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your spouse's father's sister
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.spouses_fathers_younger_sister) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.spouses_fathers_elder_sister) : context.getString(R.string.spouses_fathers_sister);
    }

    /**
     * With either date missing, the plain spouse's-father's-sister's-husband wording is returned.
     */
    private String oneUpLevelsameGPFatherSisYouSecRelSec(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your spouse's father's sister's husband
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.spouses_fathers_younger_sisters_husband) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.spouses_fathers_elder_sisters_husband) : context.getString(R.string.spouses_fathers_sisters_husband);
    }

    /**
     * Mother's-side helpers follow the same rule, with yourBDay holding your mother's date when
     * she was found.
     */
    private String oneUpLevelsameGPMotherBroYouPriRelPri(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your mother's brother
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.mothers_younger_brother) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.mothers_elder_brother) : context.getString(R.string.mothers_brother);

    }

    /**
     * relativeBDay is the wife's own date here, because the female branch reloaded it.
     */
    private String oneUpLevelsameGPMotherBroYouPriRelSec(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your mother's brother's wife
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.mothers_younger_brothers_wife) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.mothers_elder_brothers_wife) : context.getString(R.string.mothers_brothers_wife);
    }

    /**
     * Your spouse's mother's brother, ordered against the mother-in-law's date.
     */
    private String oneUpLevelsameGPMotherBroYouSecRelPri(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your spouse's mother's brother
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.spouses_mothers_younger_brother) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.spouses_mothers_elder_brother) : context.getString(R.string.spouses_mothers_brother);
    }

    /**
     * Equal dates fall through both tests to the plain wording.
     */
    private String oneUpLevelsameGPMotherBroYouSecRelSec(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your spouse's mother's brother's wife
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.spouses_mothers_younger_brothers_wife) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.spouses_mothers_elder_brothers_wife) : context.getString(R.string.spouses_mothers_brothers_wife);
    }

    /**
     * A mother's sister born after your mother gets the younger wording.
     */
    private String oneUpLevelsameGPMotherSisYouPriRelPri(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your mother's sister
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.mothers_younger_sister) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.mothers_elder_sister) : context.getString(R.string.mothers_sister);
    }

    /**
     * The husband's date is compared with your mother's date.
     */
    private String oneUpLevelsameGPMotherSisYouPriRelSec(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your mother's sister's husband
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.mothers_younger_sisters_husband) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.mothers_elder_sisters_husband) : context.getString(R.string.mothers_sisters_husband);
    }

    /**
     * Reached for a female primary relative when you are not primary.
     */
    private String oneUpLevelsameGPMotherSisYouSecRelPri(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your spouse's mother's sister
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.spouses_mothers_younger_sister) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.spouses_mothers_elder_sister) : context.getString(R.string.spouses_mothers_sister);
    }

    /**
     * Last of the sixteen helpers; like the others, it returns the plain form unless bdCompare is
     * true and the dates differ.
     */
    private String oneUpLevelsameGPMotherSisYouSecRelSec(Date yourBDay, Date relativeBDay, boolean bdCompare) { // your spouse's mother's sister's husband
        return (bdCompare && yourBDay.compareTo(relativeBDay)<0) ? context.getString(R.string.spouses_mothers_younger_sisters_husband) :
                (bdCompare && yourBDay.compareTo(relativeBDay)>0) ? context.getString(R.string.spouses_mothers_elder_sisters_husband) : context.getString(R.string.spouses_mothers_sisters_husband);
    }
}
