package kr.pelvara.common;

/**
 * The view ids the code names.
 */
public final class ViewIds {
    public static final int buttonCancel = R.id.buttonCancel;
    public static final int buttonClose = R.id.buttonClose;
    public static final int buttonConfirm = R.id.buttonConfirm;
    public static final int buttonRecord = R.id.buttonRecord;
    public static final int buttonReport = R.id.buttonReport;
    public static final int buttonSend = R.id.buttonSend;
    public static final int editTextReportReason = R.id.editTextReportReason;
    public static final int imageViewError = R.id.imageViewError;
    public static final int imageViewMessageOther = R.id.imageViewMessageOther;
    public static final int imageViewMessageOtherTimeout = R.id.imageViewMessageOtherTimeout;
    public static final int imageViewReadCheck = R.id.imageViewReadCheck;
    public static final int imageViewReportOtherImage = R.id.imageViewReportOtherImage;
    public static final int imageViewReportOtherImageTimeout = R.id.imageViewReportOtherImageTimeout;
    public static final int imageViewReportOtherVideo = R.id.imageViewReportOtherVideo;
    public static final int imageViewVideoMessageOther = R.id.imageViewVideoMessageOther;
    public static final int imageViewVoiceTalkError = R.id.imageViewVoiceTalkError;
    public static final int imageViewVoiceTalkReadCheck = R.id.imageViewVoiceTalkReadCheck;
    public static final int layoutMeText = R.id.layoutMeText;
    public static final int layoutMeVoiceTalk = R.id.layoutMeVoiceTalk;
    public static final int layoutOtherAudio = R.id.layoutOtherAudio;
    public static final int layoutOtherFaceTalk = R.id.layoutOtherFaceTalk;
    public static final int layoutOtherImage = R.id.layoutOtherImage;
    public static final int layoutOtherImageTimeout = R.id.layoutOtherImageTimeout;
    public static final int layoutOtherText = R.id.layoutOtherText;
    public static final int layoutOtherVideo = R.id.layoutOtherVideo;
    public static final int layoutOtherVoiceTalk = R.id.layoutOtherVoiceTalk;
    public static final int listView = R.id.listView;
    public static final int menuCopy = R.id.menuCopy;
    public static final int photoView = R.id.photoView;
    public static final int radioButtonDirect = R.id.radioButtonDirect;
    public static final int radioButtonFirstReason = R.id.radioButtonFirstReason;
    public static final int radioButtonFourthReason = R.id.radioButtonFourthReason;
    public static final int radioButtonSecondReason = R.id.radioButtonSecondReason;
    public static final int radioButtonThirdReason = R.id.radioButtonThirdReason;
    public static final int radioGroupReport = R.id.radioGroupReport;
    public static final int textViewAudioMessageOther = R.id.textViewAudioMessageOther;
    public static final int textViewDescription = R.id.textViewDescription;
    public static final int textViewFaceTalkOther = R.id.textViewFaceTalkOther;
    public static final int textViewListDialogSubTitle = R.id.textViewListDialogSubTitle;
    public static final int textViewListDialogTitle = R.id.textViewListDialogTitle;
    public static final int textViewMessageMe = R.id.textViewMessageMe;
    public static final int textViewMessageOther = R.id.textViewMessageOther;
    public static final int textViewOtherAudioReceivedAt = R.id.textViewOtherAudioReceivedAt;
    public static final int textViewOtherFaceTalkReceivedAt = R.id.textViewOtherFaceTalkReceivedAt;
    public static final int textViewOtherImageGifMark = R.id.textViewOtherImageGifMark;
    public static final int textViewOtherImageReceivedAt = R.id.textViewOtherImageReceivedAt;
    public static final int textViewOtherImageTimeoutGifMark = R.id.textViewOtherImageTimeoutGifMark;
    public static final int textViewOtherImageTimeoutReceivedAt = R.id.textViewOtherImageTimeoutReceivedAt;
    public static final int textViewOtherTextReceivedAt = R.id.textViewOtherTextReceivedAt;
    public static final int textViewOtherTimeoutImageDescription = R.id.textViewOtherTimeoutImageDescription;
    public static final int textViewOtherVideoReceivedAt = R.id.textViewOtherVideoReceivedAt;
    public static final int textViewOtherVoiceTalkReceivedAt = R.id.textViewOtherVoiceTalkReceivedAt;
    public static final int textViewPermissionList = R.id.textViewPermissionList;
    public static final int textViewRemainSeconds = R.id.textViewRemainSeconds;
    public static final int textViewSentAt = R.id.textViewSentAt;
    public static final int textViewVoiceTalkMe = R.id.textViewVoiceTalkMe;
    public static final int textViewVoiceTalkOther = R.id.textViewVoiceTalkOther;
    public static final int textViewVoiceTalkSentAt = R.id.textViewVoiceTalkSentAt;
    public static final int videoView = R.id.videoView;
}
