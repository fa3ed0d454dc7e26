package com.dordeno.unitvpro

object InlineFullscreenGeometryRules {
    const val UNSET = -1
    const val PARENT_ID = 0

    /**
     * The arguments are positional and must follow the FullscreenConstraintState constructor
     * order. UNSET is -1, and 0 is also PARENT_ID.
     */
    fun playerContentFullscreenState(): FullscreenConstraintState = FullscreenConstraintState(
        0, UNSET, 0, 0, 0, 0, 0, 0, 0, 0, 0, UNSET, UNSET, 0, 0, 0
    )

    fun snapshotIsIndependent(original: FullscreenConstraintState): Boolean {
        val snapshot = original.copy()
        // This returns false whenever original.startToEnd is already 0, even though leftMargin
        // always differs by 12.
        val changedSnapshot = original.copy(leftMargin = original.leftMargin + 12, startToEnd = 0)
        return snapshot.leftMargin != changedSnapshot.leftMargin &&
            snapshot.startToEnd != changedSnapshot.startToEnd
    }
}
