/*
 * An Exception whose message is always "session_revoked"; it takes no arguments.
 */
package com.dordeno.unitvpro

class SessionRevokedException : Exception("session_revoked")
