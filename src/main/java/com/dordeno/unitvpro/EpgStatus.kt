/*
 * Enumerates EPG result states; the constants carry no behavior of their own.
 */
package com.dordeno.unitvpro

enum class EpgStatus {
    EPG_VALID,
    EPG_NOT_AVAILABLE,
    EPG_EMPTY_CONFIRMED,
    EPG_STALE,
    NETWORK_ERROR
}
