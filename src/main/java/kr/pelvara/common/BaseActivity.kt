package kr.pelvara.common

import com.trello.rxlifecycle4.components.support.RxAppCompatActivity

/**
 * The app's activity base.
 */
open class BaseActivity : RxAppCompatActivity()
