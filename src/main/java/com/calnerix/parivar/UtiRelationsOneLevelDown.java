package com.calnerix.parivar;

import android.content.Context;

import java.util.ArrayList;

/**
 * Builds the relation name for a relative one generation below you. Each flag is compared with the
 * strings "1" or "0", so any other value, null excepted, falls to the else branch of that test.
 */
public class UtiRelationsOneLevelDown {
    /**
     * Static, so each full construction replaces the context used by every instance, including
     * ones built earlier.
     */
    static Context context;
    protected UtiUtility utility = new UtiUtility();
    protected ArrayList<EntContact> contacts;
    EntContact yourSelf, relative;
    String[]  you, rel;
    int lnYou, lnRel;

    /**
     * Leaves every field null. The relation methods read you, rel and context, so only instances
     * from the full constructor can call them.
     */
    public UtiRelationsOneLevelDown() {
    }

    public UtiRelationsOneLevelDown(Context con,
                                    ArrayList<EntContact> ct,
                                    EntContact your, EntContact rela,
                                    String[] y, String[] r,
                                    int lnY, int lnR) {
        this();
        context = con;
        contacts = ct;
        yourSelf = your;
        relative = rela;
        you = y;
        rel = r;
        lnYou = lnY;
        lnRel = lnR;
    }

    /**
     * Returns a child or child-in-law name. When rel[4] is not "1", the relative's spouse is taken
     * as the child, and the step test runs against that spouse's parent IDs.
     */
    public String oneDownLevelChildRelation() {
        String s, st = "";
        if (rel[4].equals("1")) { // Relatives primary rel
            if (rel[3].equals("0")) { // Female
                // Child relation? Female
                if ((you[3].equals("0") && yourSelf.getID() != relative.getMotherId()) ||
                        (you[3].equals("1") && yourSelf.getID() != relative.getFatherId())) {
                    // The step prefix is added when your ID does not match the child's recorded
                    // parent. A mother (you[3] "0") is checked against the mother ID and a father
                    // ("1") against the father ID. If you[3] is neither value, no prefix is ever
                    // added.
                    st = context.getString(R.string.step_female);
                }
                // st stays "" for a non-step child, so the result still starts with a space: "" +
                // " " + daughter gives " daughter".
                s = st + " " + context.getString(R.string.daughter);
            } else {
                // Child relation? Male
                if ((you[3].equals("0") && yourSelf.getID() != relative.getMotherId()) ||
                        (you[3].equals("1") && yourSelf.getID() != relative.getFatherId())) {
                    st = context.getString(R.string.step_male);
                }
                s = st + " " + context.getString(R.string.son);
            }
        } else {
            // Spouse of the relative(Child? or Step Child)
            EntContact sp = utility.getRequiredContact(contacts, relative.getSpouseId());
            // The spouse lookup result is used without a null check, so the relative's spouse must
            // be present in contacts or reading its parent IDs throws.
            if (rel[3].equals("0")) {
                // Female
                if ((you[3].equals("0") && yourSelf.getID() != sp.getMotherId()) ||
                        (you[3].equals("1") && yourSelf.getID() != sp.getFatherId())) {
                    st = context.getString(R.string.step_female);
                }
                s = st + " " + context.getString(R.string.daughterInLaw);
            } else {
                // Male
                if ((you[3].equals("0") && yourSelf.getID() != sp.getMotherId()) ||
                        (you[3].equals("1") && yourSelf.getID() !=sp.getFatherId())) {
                    st = context.getString(R.string.step_male);
                }
                s = st + " " + context.getString(R.string.sonInLaw);
            }
        }
        return s;
    }

    /**
     * Returns the name for a relative one level down, reached through one of your siblings. In the
     * brother branch the gents_ or husbands_ names are used when you are male and primary or
     * female and a spouse. Every other pairing of you[3] and you[4], including unexpected values,
     * gets the ladies_ or wifes_ names.
     */
    public String oneDownLevelGCRelation() {
        if (rel[8].equals("1")){ // Related through a brother
            if ((you[3].equals("1") && you[4].equals("1"))
                    ||(you[3].equals("0") && you[4].equals("0"))) { // Male and primary, or female and spouse
                if(rel[4].equals("1")) { // Relative prime rel
                    if (rel[3].equals("1")) { // Your brother's son
                        return context.getString(R.string.gents_brothers_son);
                    } else {// Your brother's daughter
                        return context.getString(R.string.gents_brothers_daughter);
                    }
                } else { // Relative's spouse is related
                    if (you[4].equals("1")) { // You are primary
                        if(rel[3].equals("1")) { // Relative is your brother's daughter's husband
                            return context.getString(R.string.gents_brothers_daughter_husband);
                        } else { // Relative is your brother's son's wife
                            return context.getString(R.string.gents_brothers_sons_wife);
                        }
                    } else { // You asking your husband's brother's kids
                        if(rel[3].equals("1")) { // Relative is your husband's brother's daughter's husband
                            return context.getString(R.string.husbands_brothers_daughter_husband);
                        } else { // Relative is your husband's brother's son's wife
                            return context.getString(R.string.husbands_brothers_sons_wife);
                        }
                    }
                }
            } else { // Female and primary, or male and spouse
                if (rel[4].equals("1")) { // relative primary rel
                    if (rel[3].equals("1")) { // brother's son
                        return context.getString(R.string.ladies_brothers_son);
                    } else { // brothers daughter
                        return context.getString(R.string.ladies_brothers_daughter);
                    }
                } else { // relatives spouse is related
                    if (you[4].equals("1")) { // You are primary
                        if (rel[3].equals("1")) { // brother's daughter's husband
                            return context.getString(R.string.ladies_brothers_daughter_husband);
                        } else { // brother's son's wife
                            return context.getString(R.string.ladies_brothers_sons_wife);
                        }
                    } else { // you husbands are asking
                        if (rel[3].equals("1")) { // your wife's brother's daughter's husband is relative
                            return context.getString(R.string.wifes_brothers_daughter_husband);
                        } else { // your wife's brother's son's wife is relative
                            return context.getString(R.string.wifes_brothers_sons_wife);
                        }
                    }
                }
            }
        } else { // Related through a sister
            // In the sister branch your own sex matters only when you are a spouse. When you are
            // primary, the same sister's names apply to either sex.
            if (rel[4].equals("1")) { // relative primary rel
                if (rel[3].equals("1")) { // Sister's son
                    return context.getString(R.string.sisters_son);
                } else { // Sister's daughter
                    return context.getString(R.string.sisters_daughter);
                }
            } else { // relative's spouse is related
                if (you[4].equals("1")) { // You are primary
                    if (rel[3].equals("1")) { // sister's daughter's husband is relative
                        return context.getString(R.string.sisters_daughters_husband);
                    } else { // sister's son's wife is relative
                        return context.getString(R.string.sisters_sons_wife);
                    }
                } else { // Related through your spouse's sister
                    if (you[3].equals("1")) { // Your wife's sister
                        if (rel[3].equals("1")) { // wife's sister's daughter's husband is relative
                            return context.getString(R.string.wifes_sisters_daughters_husband);
                        } else { // wife's sister's son's wife is relative
                            return context.getString(R.string.wifes_sisters_sons_wife);
                        }
                    } else { // Your husband's sister
                        if (rel[3].equals("1")) { // husband's sister's daughter's husband is relative
                            return context.getString(R.string.husbands_sisters_daughters_husband);
                        } else { // husband's sister's son's wife is relative
                            return context.getString(R.string.husbands_sisters_sons_wife);
                        }
                    }
                }
            }
        }
    }

    /**
     * rel[13] "1" selects the brother names and you[8] "1" the father's side. rel[3] "1" gives the
     * male form and anything else the _lady form. rel must have at least 14 entries and you at
     * least 9.
     */
    public String oneDownLevelGGCRelation() {
        if (rel[13].equals("1")){
            if (you[8].equals("1")) {
                if(rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_fathers_brother);
                } else {
                    return context.getString(R.string.rel_fathers_brother_lady);
                }
            } else {
                if(rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_mothers_brother);
                } else {
                    return context.getString(R.string.rel_mothers_brother_lady);
                }
            }
        } else {
            if (you[8].equals("1")) {
                if(rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_fathers_sister);
                } else {
                    return context.getString(R.string.rel_fathers_sister_lady);
                }
            } else {
                if(rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_mothers_sister);
                } else {
                    return context.getString(R.string.rel_mothers_sister_lady);
                }
            }
        }
    }

    /**
     * Same decision table as oneDownLevelGGCRelation, with each flag index moved up by five:
     * rel[13] becomes rel[18] and you[8] becomes you[13]. rel therefore needs at least 19 entries
     * and you at least 14.
     */
    public String oneDownLevelGGGCRelation() {
        if (rel[18].equals("1")){
            if (you[13].equals("1")) {
                if(rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_fathers_brother);
                } else {
                    return context.getString(R.string.rel_fathers_brother_lady);
                }
            } else {
                if(rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_mothers_brother);
                } else {
                    return context.getString(R.string.rel_mothers_brother_lady);
                }
            }
        } else {
            if (you[13].equals("1")) {
                if(rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_fathers_sister);
                } else {
                    return context.getString(R.string.rel_fathers_sister_lady);
                }
            } else {
                if(rel[3].equals("1")) { // Male
                    return context.getString(R.string.rel_mothers_sister);
                } else {
                    return context.getString(R.string.rel_mothers_sister_lady);
                }
            }
        }
    }
}
