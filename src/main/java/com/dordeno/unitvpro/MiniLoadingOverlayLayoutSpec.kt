/*
 * Value holder for a loading overlay's placement: parent and target ids, plus flags for centering,
 * state reuse, sampler creation, focus and clicks.
 */
package com.dordeno.unitvpro

data class MiniLoadingOverlayLayoutSpec(
    val parentId: String,
    val targetId: String,
    val centeredInTargetRect: Boolean,
    val reusesExistingSpeedState: Boolean,
    val createsAdditionalSampler: Boolean,
    val focusable: Boolean,
    val clickable: Boolean
)
