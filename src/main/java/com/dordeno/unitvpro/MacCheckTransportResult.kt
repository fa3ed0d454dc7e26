/*
 * Outcome of one MAC check request; signatureValid follows schemaValid unless the caller passes it
 * separately.
 */
package com.dordeno.unitvpro

data class MacCheckTransportResult(
    val response: MacResponse?,
    val httpCode: Int?,
    val bodyLength: Long?,
    val schemaValid: Boolean,
    val transportFailure: Boolean,
    val parseFailure: Boolean = false,
    val signatureValid: Boolean = schemaValid
)
