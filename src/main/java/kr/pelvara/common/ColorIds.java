package kr.pelvara.common;

/**
 * The colour resources the code names.
 */
public final class ColorIds {
    public static final int gender_female = R.color.gender_female;
    public static final int gender_female_background = R.color.gender_female_background;
    public static final int gender_female_border = R.color.gender_female_border;
    public static final int gender_male = R.color.gender_male;
    public static final int gender_male_background = R.color.gender_male_background;
    public static final int gender_male_border = R.color.gender_male_border;
}
