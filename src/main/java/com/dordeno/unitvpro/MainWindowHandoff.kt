/*
 * Keeps the login Activity through a weak reference until the main window takes over, then
 * finishes it with window and transition animations turned off.
 */
package com.dordeno.unitvpro

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * Finaliza a Activity de login retida sem animação de fechamento.
 */
object MainWindowHandoff {

    private var loginRef: WeakReference<Activity>? = null

    fun retainLogin(activity: Activity) {
        loginRef = WeakReference(activity)
    }

    fun finishLogin() {
        val login = loginRef?.get()
        // The reference is cleared before the checks, so a second call does nothing.
        loginRef = null
        if (login == null || login.isFinishing || login.isDestroyed) return

        // Remove a animação de fechamento do login.
        login.window.setWindowAnimations(0)
        login.finish()
        login.overridePendingTransition(0, 0)
    }
}
