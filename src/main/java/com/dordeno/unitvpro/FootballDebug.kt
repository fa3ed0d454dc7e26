/*
 * Both logging hooks called by FootballData ignore their arguments and do nothing.
 */
package com.dordeno.unitvpro

object FootballDebug {
    fun log(message: String) {
    }

    fun request(route: String) {
    }
}
