package kr.pelvara.common.setting.premium

import androidx.annotation.Keep
import java.util.Date

/**
 * @param basicPoint        기본 지급 포인트
 * @param extraPoint        추가 지급 포인트
 * @param continuousCount   연속 구독 횟수
 * @param state             구독 상태
 */
@Keep
data class SubscribeBenefitDto(
  val basicPoint: Int,
  val extraPoint: Int,
  val benefitDescription: String,
  val continuousCount: Int,
  val state: SubscribeState,
  val expiredAt: Date?
)
