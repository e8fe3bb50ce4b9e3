/*
 * Pairs a billing SkuDetails with its name, price, amount and type, plus display helpers.
 */
package kr.pelvara.common.payment

import androidx.annotation.Keep
import com.android.billingclient.api.SkuDetails
import java.text.NumberFormat

@Keep
data class SkuItemDto (
        val skuName: String,
        var price : String,
        var skuDetails : SkuDetails,
        val amount: Int,
        val type: String
) {
    fun getFormatAmount(): String {
        // Uses default-locale grouping, e.g. 1500 gives "1,500" in English.
        return NumberFormat.getInstance().format(amount);
    }

    fun isTimeType(): Boolean {
        // Exact, case-sensitive match.
        return "TIME" == type
    }
}
