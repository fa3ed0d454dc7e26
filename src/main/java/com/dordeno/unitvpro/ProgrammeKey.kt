/*
 * Value key made of channel, start, stop and title; equality and hashing compare all four.
 */
package com.dordeno.unitvpro

data class ProgrammeKey(val channel: String, val start: Long, val stop: Long, val title: String)
