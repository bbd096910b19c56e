/*
 * Holds an admin enforcement form's fields as Compose snapshot state, so composables that read a
 * field recompose when it changes. Status and features come from the constructor; the other fields
 * start at fixed defaults or empty text.
 */
package com.example.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.data.model.DlAccountStatus
import com.example.data.model.DlFeatureRestriction
import com.example.data.model.DlRestrictionDuration

class AdminEnforcementFormState(
    initialStatus: DlAccountStatus,
    initialFeatures: List<DlFeatureRestriction>
) {
    var selectedStatus by mutableStateOf(initialStatus)
    /**
     * Filled with a copy of initialFeatures, so edits here leave the caller's list unchanged.
     */
    val selectedFeatures = mutableStateListOf<DlFeatureRestriction>().apply { addAll(initialFeatures) }
    var selectedDuration by mutableStateOf(DlRestrictionDuration.H24)
    var customHoursText by mutableStateOf("48")
    var reasonCode by mutableStateOf("POLICY_ABUSE")
    var reasonSummary by mutableStateOf("")
    var showPermanentConfirmDialog by mutableStateOf(false)
    var permanentConfirmChecked by mutableStateOf(false)
    var warnTitle by mutableStateOf("")
    var warnDesc by mutableStateOf("")
    var warnSeverity by mutableStateOf("MEDIUM")
}
