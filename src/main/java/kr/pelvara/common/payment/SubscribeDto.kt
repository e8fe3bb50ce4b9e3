/*
 * Wraps a single product id for a subscription request.
 */
package kr.pelvara.common.payment

import androidx.annotation.Keep

@Keep
data class SubscribeDto (
        val productId: String
)
