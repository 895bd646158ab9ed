package com.lorrotor.homgar.base

/**
 * An activity with a presenter. The subclass creates its presenter and hands it itself as the
 * view; until then reading it throws.
 */
abstract class BaseMvpActivity<P : Any> : BaseActivity() {

    lateinit var presenter: P

    fun requirePresenter(): P = presenter
}
