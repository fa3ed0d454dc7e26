/*
 * Enumerates three places EPG data can come from: memory, disk and network.
 */
package com.dordeno.unitvpro

enum class EpgSource {
    MEMORY,
    DISK,
    NETWORK
}
