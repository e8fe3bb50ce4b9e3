/*
 * Holds one Twilio access token string; @Keep protects it from code shrinking.
 */
package kr.pelvara.common.twilio

import androidx.annotation.Keep

@Keep
data class TwilioAccessTokenDto(val token: String)
