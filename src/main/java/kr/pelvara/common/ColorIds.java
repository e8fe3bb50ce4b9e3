/*
 * Gives the code's colours as plain int constants copied from R.color under matching names, so
 * callers name them through ColorIds. Each field holds a resource id, not a colour, and has to be
 * resolved through a Context before use.
 */
package kr.pelvara.common;

/**
 * The colour resources the code names.
 */
public final class ColorIds {
    public static final int blue_light = R.color.blue_light;
    public static final int colorPrimary = R.color.colorPrimary;
    /**
     * The default, female and male genders each have a background and border pair.
     */
    public static final int gender_default_background = R.color.gender_default_background;
    public static final int gender_default_border = R.color.gender_default_border;
    public static final int gender_female = R.color.gender_female;
    public static final int gender_female_background = R.color.gender_female_background;
    public static final int gender_female_border = R.color.gender_female_border;
    public static final int gender_male = R.color.gender_male;
    public static final int gender_male_background = R.color.gender_male_background;
    public static final int gender_male_border = R.color.gender_male_border;
    public static final int pink = R.color.pink;
    public static final int pink_light = R.color.pink_light;
    public static final int room_selected = R.color.room_selected;
    public static final int room_unselected = R.color.room_unselected;
    public static final int swipe_refresh = R.color.swipe_refresh;
}
