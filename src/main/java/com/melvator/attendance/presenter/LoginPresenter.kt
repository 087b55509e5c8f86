/*
 * Sends a login to the given server on the io scheduler and reports either the parsed Account or a
 * failure to the view on the main thread. The subscriptions are kept in a CompositeDisposable, so
 * unsubscribe can cancel logins that are still in flight before the view goes away.
 */
package com.melvator.attendance.presenter

import com.melvator.attendance.data.ApiFactory
import com.melvator.attendance.data.model.Account
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class LoginPresenter(private val view: View) {
    private val disposables = CompositeDisposable()

    fun login(server: String, username: String, password: String) {
        disposables.add(ApiFactory.createService(server)
            .login(username, password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ view.onSuccessLogin(it) }, { view.onErrorLogin() }))
    }

    fun unsubscribe() {
        // clear disposes the current subscriptions but keeps the container usable, so login can
        // still be called afterwards.
        disposables.clear()
    }

    interface View {
        fun onSuccessLogin(account: Account)
        fun onErrorLogin()
    }
}
