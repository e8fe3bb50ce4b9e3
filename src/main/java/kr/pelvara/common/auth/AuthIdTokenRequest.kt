/*
 * Request body holding one token string; @Keep retains it under code shrinking.
 */
package kr.pelvara.common.auth

import androidx.annotation.Keep

@Keep
data class AuthIdTokenRequest(
    val token: String
)
