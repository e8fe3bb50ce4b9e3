/*
 * Bundles a message text with gender, count and same-country flag for bulk sending.
 */
package kr.pelvara.common.message

import androidx.annotation.Keep
import kr.pelvara.common.Gender

@Keep
data class MessageBulkForm (
        val gender: Gender,
        val count: Int,
        val equalCountry: Boolean,
        val message: String
)
