/*
 * Names the family relationship between two contacts by comparing their relation id strings
 * character by character. findRelation splits both ids into single characters and compares them in
 * five-character blocks. It tests whether the two first blocks match, which sets the level
 * difference: same level, one to three levels up, further up, one to three levels down, or further
 * down. The matching block then picks a helper class that builds the wording. Some branches add a
 * "distant" prefix, a gendered "of" word, or wording that depends on the locale saved in shared
 * preferences. Every call overwrites the instance fields with the current pair, and the helpers
 * receive copies of that state.
 */
package com.calnerix.parivar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;

public class UtiRelations {
    /**
     * Static, so constructing any instance replaces the context used by every instance for strings
     * and preferences.
     */
    static Context context;
    boolean bdCompare;
    Date yourBDay;
    Date relativeBDay;

    /**
     * Holds the arguments and derived values of the most recent findRelation call only; they are
     * handed to the helper classes and not reset between calls.
     */
    protected ArrayList<EntContact> contacts;
    int lnYou;
    int lnRel;
    EntContact yourSelf;
    EntContact relative;
    String[] you;
    String[] rel;

    public UtiRelations() {
    }

    public UtiRelations(Context con) {
        this();
        context = con;
    }

    /**
     * Returns an empty string when either id is null, when no branch's conditions match, or when
     * any exception is thrown, for example an index past the end of a short id. It returns "."
     * when the two first blocks match.
     */
    public String findRelation(ArrayList<EntContact> ct, EntContact yr, EntContact rl)
    {
        contacts = ct;
        yourSelf = yr;
        relative = rl;
        String yourRelationId =  yourSelf.getRelations();
        String relativeRelationId =  relative.getRelations();

        String relation = "";

        try {
            if(yourRelationId == null || relativeRelationId == null){
                return relation;
            }
            // Compare the anchor points of both relation ids to find the common nodes
            // and derive the relationship from them
            // bdCompare is true only when both dates exist. Both dates are this pair's own, null
            // where unknown, so no date of an earlier pair is compared.
            yourBDay = yourSelf.getBirthDate();
            relativeBDay = relative.getBirthDate();
            bdCompare = yourBDay != null && relativeBDay != null;

            lnYou = yourRelationId.length();
            lnRel = relativeRelationId.length();

            // Indices below are 1-based: a blank put before the id takes index 0, and "(?!^)"
            // splits between characters on every runtime, so you[k] is character k. The length
            // guards rely on that too. For example, an id of length 10 gives 11 elements, so
            // lnYou > 9 makes you[10] valid.
            you = (" " + yourRelationId).split("(?!^)");
            rel = (" " + relativeRelationId).split("(?!^)");

            // Compares characters 1, 2, 4 and 5 of the first block; character 3 is not part of
            // this test. Ids shorter than five characters make these lookups throw, and the catch
            // turns that into an empty result.
            if (you[1].equals(rel[1]) &&
                    you[2].equals(rel[2]) &&
                    you[5].equals(rel[5]) &&
                    you[4].equals(rel[4])) {
                return ".";
            }

            // Equal first characters mean the same level. The branches below then look for the
            // nearest shared block at positions 7 and 10, then 12 and 15, then 17 and 20, and fall
            // back to a distant wording when both ids are longer than 14.
            if (you[1].equals(rel[1])) {
                // This means is at the same level
                UtiRelationsSameLevel rsl = new UtiRelationsSameLevel(context, contacts, yourSelf, relative, you, rel, lnYou, lnRel, yourBDay, relativeBDay, bdCompare);
                if (lnYou > 9  && lnRel > 9 &&  you[7].equals(rel[7]) && you[10].equals(rel[10])){
                    // Siblings and step siblings, sharing same parents
                    return rsl.sameLevelsameParentRelationStep();
                } else if (lnYou > 14  && lnRel > 14 &&  you[12].equals(rel[12]) && you[15].equals(rel[15]))
                {
                    return rsl.sameLevelsameGPRelation() + " " + rsl.sameLevelsameParentRelation();
                } else if (lnYou > 19  && lnRel > 19 &&  you[17].equals(rel[17]) && you[20].equals(rel[20]))
                {
                    // A LOCALE value other than "en", including the empty default, adds the
                    // great-grandparent wording; "en" uses the "distant" string in its place.
                    SharedPreferences sharedPreferences = context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
                    String languageToLoad = sharedPreferences.getString("LOCALE", "");
                    if (languageToLoad.compareToIgnoreCase("en") != 0) {
                        return rsl.sameLevelsameGGPRelation() + " " + rsl.sameLevelsameGPRelation() + " " + rsl.sameLevelsameParentRelation();
                    } else {
                        return  context.getString(R.string.distant) + " " + rsl.sameLevelsameGPRelation() + " " + rsl.sameLevelsameParentRelation();
                    }

                } else if (lnYou > 14  && lnRel > 14 ) {
                            String of = "";
                        // The relative's third character being "1" selects ofMale; any other value
                        // selects ofFemale.
                        if (rel[3].equals("1")) {
                            of += context.getString(R.string.ofMale);
                        } else {
                            of += context.getString(R.string.ofFemale);
                        }
                    SharedPreferences sharedPreferences = context.getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
                    String languageToLoad = sharedPreferences.getString("LOCALE", "");
                    if (languageToLoad.compareToIgnoreCase("en") != 0) {
                        return context.getString(R.string.distant) + of + " " + rsl.sameLevelsameGGPRelation() + " " + rsl.sameLevelsameGPRelation() + " " + rsl.sameLevelsameParentRelation();
                    } else {
                        return context.getString(R.string.distant) + " " + rsl.sameLevelsameGPRelation() + " " + rsl.sameLevelsameParentRelation();
                    }
                }

            } else if (lnYou > 9  && you[6].equals(rel[1])) {
                // One level up
                UtiRelationsOneLevelUp rolu = new UtiRelationsOneLevelUp(context, contacts, yourSelf, relative, you, rel, lnYou, lnRel, yourBDay, relativeBDay, bdCompare);
                if (you[7].equals(rel[2]) && you[10].equals(rel[5])){
                    // Parent
                    return rolu.oneUpLevelParentRelation();
                }
                else if (lnYou > 14  && lnRel > 9 && you[12].equals(rel[7]) && you[15].equals(rel[10]))
                {
                    // GLevel
                    return rolu.oneUpLevelGPRelation();
                }
                else if (lnYou > 19  && lnRel > 14 &&  you[17].equals(rel[12]) && you[20].equals(rel[15]))
                {
                    // Great Grand Parents
                    return rolu.oneUpLevelGGPRelation() + " " + rolu.oneUpLevelGPRelation();
                }
                else if (lnYou > 24  && lnRel > 19 )
                {
                    String of = "";
                    // This one-level-up fallback uses the respectful male form, ofMaleRespect; the
                    // same-level and downward branches use ofMale.
                    if (rel[3].equals("1")) {
                        of = context.getString(R.string.ofMaleRespect);
                    } else {
                        of = context.getString(R.string.ofFemale);
                    }

                    return context.getString(R.string.distant) + of + " " + rolu.oneUpLevelGGPRelation() + " " + rolu.oneUpLevelGPRelation();
                }
            } else if (lnYou > 14  && you[11].equals(rel[1])) {
                // Two level up
                UtiRelationsTwoLevelUp rtlu = new UtiRelationsTwoLevelUp(context, contacts, yourSelf, relative, you, rel, lnYou, lnRel);
                if (you[12].equals(rel[2]) && you[15].equals(rel[5])){
                    // Grand Parents
                    return rtlu.twoUpLevelGPRelation();
                }
                else if (lnYou > 19  &&  lnRel > 9 && you[17].equals(rel[7]) && you[20].equals(rel[10]))
                {
                    // Great Grand Parents
                    return rtlu.twoUpLevelGGPRelation() + " " + rtlu.twoUpLevelGPRelation();
                }
                else if (lnYou > 24  && lnRel > 14 )
                {
                    String of = "";
                    if (rel[3].equals("1")) {
                        of = context.getString(R.string.ofMaleRespect);
                    } else {
                        of = context.getString(R.string.ofFemale);
                    }

                    return context.getString(R.string.distant) + of + " " + rtlu.twoUpLevelGGPRelation() + " " + rtlu.twoUpLevelGPRelation();
                }
            } else if (lnYou > 19  && you[16].equals(rel[1])) {
                // Three level up
                UtiRelationsTwoLevelUp rtlu = new UtiRelationsTwoLevelUp(context, contacts, yourSelf, relative, you, rel, lnYou, lnRel);
                if (you[17].equals(rel[2]) && you[20].equals(rel[5])){
                    // Great Grand Parents
                    return rtlu.threeUpLevelGPRelation();
                }
                else if (lnYou > 24  &&  lnRel > 9)
                {
                    String of = "";
                    if (rel[3].equals("1")) {
                        of = context.getString(R.string.ofMaleRespect);
                    } else {
                        of = context.getString(R.string.ofFemale);
                    }

                    return context.getString(R.string.distant) + of + " " + rtlu.threeUpLevelGPRelation();
                }
            } else {
                // Relatives more distant than the levels compared above
                if (lnYou > lnRel) {
                    UtiRelationsTwoLevelUp rtlu = new UtiRelationsTwoLevelUp(context, contacts, yourSelf, relative, you, rel, lnYou, lnRel);
                    int j = 1;
                    StringBuilder sb = new StringBuilder();
                    // Scans your blocks from position 21 in steps of five and counts up to the one
                    // whose first character equals the relative's. Example: lnYou 30 with a
                    // mismatch at 21 and a match at 26 gives j = 2, so "GGGP" is written twice.
                    // The bound i < lnYou keeps each index within the lnYou + 1 elements.
                    for (int i = 21; i < lnYou && !you[i].equals(rel[1]); i=i+5)
                    {
                        j++;
                    }

                    for (int i = 0; i < j; i++)
                    {
                        sb.append(context.getString(R.string.GGGP));
                        sb.append(" ");
                    }

                    return sb.toString() + rtlu.threeUpLevelGPRelation();
                } else if (lnRel > 9  && you[1].equals(rel[6])) {
                    // One level down
                    UtiRelationsOneLevelDown rold = new UtiRelationsOneLevelDown(context, contacts, yourSelf, relative, you, rel, lnYou, lnRel);
                    if (you[2].equals(rel[7]) && you[5].equals(rel[10])){
                        // Children
                        return rold.oneDownLevelChildRelation();
                    }
                    else if (lnYou > 9  && lnRel > 14 &&  you[7].equals(rel[12]) && you[10].equals(rel[15]))
                    {
                        // Grand Children
                        return rold.oneDownLevelGCRelation();
                    }
                    else if (lnYou > 14  && lnRel > 19 &&  you[12].equals(rel[17]) && you[15].equals(rel[20]))
                    {
                        // Great Grand Children
                        return rold.oneDownLevelGGCRelation() + " " + rold.oneDownLevelGCRelation();
                    }
                    else if (lnYou > 19  && lnRel > 24 &&  you[17].equals(rel[22]) && you[20].equals(rel[25]))
                    {
                        // Great Great Grand Children
                        return rold.oneDownLevelGGGCRelation() + " " + rold.oneDownLevelGGCRelation() + " " + rold.oneDownLevelGCRelation();
                    }
                    else if (lnYou > 24  && lnRel > 29 )
                    {
                        String of = "";
                        if (rel[3].equals("1")) {
                            of = context.getString(R.string.ofMale);
                        } else {
                            of = context.getString(R.string.ofFemale);
                        }

                        return context.getString(R.string.distant) + of + " " + rold.oneDownLevelGGGCRelation() + " " + rold.oneDownLevelGGCRelation() + " " + rold.oneDownLevelGCRelation();
                    }
                } else if (lnRel > 14  && you[1].equals(rel[11])) {
                    // Two level down
                    UtiRelationsTwoLevelDown rtld = new UtiRelationsTwoLevelDown(context, contacts, yourSelf, relative, you, rel, lnYou, lnRel);
                    if (you[2].equals(rel[12]) && you[5].equals(rel[15])) {
                        // Grand Children
                        return rtld.twoDownLevelGPRelation();
                    } else if (lnYou > 9 && lnRel > 19 && you[7].equals(rel[17]) && you[10].equals(rel[20])) {
                        // Great Grand Children
                        return rtld.twoDownLevelGGPRelation() + " " + rtld.twoDownLevelGPRelation();
                    } else if (lnYou > 14 && lnRel > 24 && you[12].equals(rel[22]) && you[15].equals(rel[25])) {
                        // Great Great Grand Children
                        return rtld.twoDownLevelGGGPRelation() + " " + rtld.twoDownLevelGGPRelation() + " " + rtld.twoDownLevelGPRelation();
                    } else if (lnYou > 19 && lnRel > 29) {
                        String of = "";
                        if (rel[3].equals("1")) {
                            of = context.getString(R.string.ofMale);
                        } else {
                            of = context.getString(R.string.ofFemale);
                        }

                        return context.getString(R.string.distant) + of + " " + rtld.twoDownLevelGGPRelation() + " " + rtld.twoDownLevelGPRelation();
                    }
                } else if (lnRel > 19  && you[1].equals(rel[16])){
                    // Three level down
                    UtiRelationsTwoLevelDown rtld = new UtiRelationsTwoLevelDown(context, contacts, yourSelf, relative, you, rel, lnYou, lnRel);
                    if (you[2].equals( rel[17]) && you[5].equals(rel[20]))
                    {
                        // Great Grand Children
                        return rtld.threeDownLevelGPRelation();
                    }
                    else if (lnRel > 24)
                    {
                        String of = "";
                        if (rel[3].equals("1")) {
                            of = context.getString(R.string.ofMale);
                        } else {
                            of = context.getString(R.string.ofFemale);
                        }

                        return context.getString(R.string.distant) + of + " " + rtld.threeDownLevelGPRelation();
                    }
                } else if (lnYou < lnRel) {
                    UtiRelationsTwoLevelDown rtld = new UtiRelationsTwoLevelDown(context, contacts, yourSelf, relative, you, rel, lnYou, lnRel);
                    int j = 1;
                    StringBuilder sb = new StringBuilder();
                    for (int i = 21; i < lnRel && !rel[i].equals(you[1]); i=i+5)
                    {
                        j++;
                    }

                    for (int i = 0; i < j; i++)
                    {
                        sb.append(context.getString(R.string.GGGP));
                        sb.append(" ");
                    }

                    return sb.toString() + rtld.threeDownLevelGPRelation();
                }
            }
        } catch (Exception ex) {
        }
            // Reached when no branch returned or an exception was caught, giving the empty string.
            return relation;
    }
}
