package net

import io.reactivex.disposables.Disposable

/** A request the screen keeps so it can cancel it: the subscription of the call. */
typealias Request = Disposable
