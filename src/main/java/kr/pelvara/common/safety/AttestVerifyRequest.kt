/*
 * Pairs a nonce string with a JWS string in one request object.
 */
package kr.pelvara.common.safety

import androidx.annotation.Keep

@Keep data class AttestVerifyRequest(val nonce: String, val jws: String)
