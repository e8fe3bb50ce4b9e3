/*
 * Carries two integer prices, one for face talk and one for voice talk.
 */
package kr.pelvara.common.twilio

import androidx.annotation.Keep

@Keep
data class TwilioPropertyDto(val faceTalkPrice: Int, val voiceTalkPrice: Int)
