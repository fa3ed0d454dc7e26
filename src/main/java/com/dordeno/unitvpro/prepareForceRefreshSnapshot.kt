/*
 * Delegates showcase preparation for a refresh snapshot to TabShowcasePreparer.
 */
package com.dordeno.unitvpro

import com.dordeno.unitvpro.DataRepository.CatalogRefreshSnapshot

fun prepareForceRefreshSnapshot(snapshot: CatalogRefreshSnapshot): TabShowcasePreparer.Prepared {
    return TabShowcasePreparer.prepare(snapshot)
}
