package kr.pelvara.common.setting.premium

/**
 * The state of a subscription benefit, as the server names it.
 */
enum class SubscribeState
