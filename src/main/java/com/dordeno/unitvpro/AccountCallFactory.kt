/*
 * Wraps another OkHttp call factory so that every HTTP call is checked against AccountSession when
 * it is created and again when it completes. Each new call must pass the network authorization
 * check. It is then tracked under the account generation current at creation, and untracked once
 * it finishes. A response that arrives after the generation has moved on is closed and reported as
 * IOException("account_changed"), whether the call ran synchronously or through enqueue.
 */
package com.dordeno.unitvpro

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class AccountCallFactory(private val delegate: Call.Factory) : Call.Factory {
    override fun newCall(request: Request): Call {
        AccountSession.requireNetworkAuthorization(UnitVApp.instance)
        val call = delegate.newCall(request)
        // The generation captured here is compared with the live one when the call completes.
        // While the call is tracked, a session change can also cancel it.
        val generation = AccountSession.track(call)
        return object : Call by call {
            override fun execute(): Response = try {
                call.execute().also {
                    if (generation != AccountSession.currentGeneration()) {
                        it.close()
                        throw IOException("account_changed")
                    }
                }
            } finally {
                AccountSession.untrack(call)
            }

            override fun enqueue(callback: Callback) {
                call.enqueue(object : Callback {
                    override fun onFailure(c: Call, e: IOException) {
                        AccountSession.untrack(call)
                        callback.onFailure(call, e)
                    }

                    override fun onResponse(c: Call, response: Response) {
                        AccountSession.untrack(call)
                        if (generation != AccountSession.currentGeneration()) {
                            response.close()
                            callback.onFailure(call, IOException("account_changed"))
                        } else callback.onResponse(call, response)
                    }
                })
            }

            // The clone goes back through newCall, so the copy is authorized again and tracked
            // under the generation current at clone time, not the original's.
            override fun clone(): Call = newCall(request)
        }
    }
}
