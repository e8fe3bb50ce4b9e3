/*
 * Pairs a country code with a language code as one immutable value.
 */
package kr.pelvara.common.country

import androidx.annotation.Keep

@Keep
data class CountryDto(
    val countryCode: String,
    val languageCode: String)
