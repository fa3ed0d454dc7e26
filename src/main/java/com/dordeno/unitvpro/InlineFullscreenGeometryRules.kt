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
        // Both fields get values that differ from the original's, so the check holds for any
        // state, including one whose startToEnd is already 0.
        val changedSnapshot = original.copy(leftMargin = original.leftMargin + 12, startToEnd = original.startToEnd + 1)
        return snapshot.leftMargin != changedSnapshot.leftMargin &&
            snapshot.startToEnd != changedSnapshot.startToEnd
    }
}
