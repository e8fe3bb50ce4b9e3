/*
 * Wraps a single key string; @Keep stops minification from removing or renaming it.
 */
package kr.pelvara.common.safety

import androidx.annotation.Keep

@Keep data class AttestKeyDto(val key: String)
