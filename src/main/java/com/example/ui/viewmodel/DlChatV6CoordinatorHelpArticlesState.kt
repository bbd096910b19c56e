/*
 * Returns the given staff role as it is and reads no other state.
 */
package com.example.ui.viewmodel

import com.example.data.model.DlStaffRole

fun helpArticlesState(
    staffRole: DlStaffRole,
    refreshCatalog: Unit,
): DlStaffRole =
    staffRole
