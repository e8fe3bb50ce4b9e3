package kr.pelvara.common;

/**
 * The view ids the code names.
 */
public final class ViewIds {
    public static final int buttonCancel = R.id.buttonCancel;
    public static final int buttonConfirm = R.id.buttonConfirm;
    public static final int buttonReport = R.id.buttonReport;
    public static final int editTextReportReason = R.id.editTextReportReason;
    public static final int listView = R.id.listView;
    public static final int radioButtonDirect = R.id.radioButtonDirect;
    public static final int radioButtonFirstReason = R.id.radioButtonFirstReason;
    public static final int radioButtonFourthReason = R.id.radioButtonFourthReason;
    public static final int radioButtonSecondReason = R.id.radioButtonSecondReason;
    public static final int radioButtonThirdReason = R.id.radioButtonThirdReason;
    public static final int radioGroupReport = R.id.radioGroupReport;
    public static final int textViewListDialogSubTitle = R.id.textViewListDialogSubTitle;
    public static final int textViewListDialogTitle = R.id.textViewListDialogTitle;
    public static final int textViewPermissionList = R.id.textViewPermissionList;
}
