/*
 * Builds a form for linking a device and the button that submits it, both working on the same
 * caller-owned MutableState values. The body writes the device type and the name, OS and browser
 * fields as the user taps chips or types. The button reads those same states, passes them to
 * onSubmit, then clears pending. The caller must hand the same state instances to both
 * composables, or the button submits stale or unrelated values.
 */
package com.example.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.ui.components.DlTextField

/**
 * Keeps no state of its own. Every edit goes straight into the passed states, so the values
 * survive recomposition for as long as the caller keeps them.
 */
@Composable
fun LinkedDevicesSectionBody(
    selectedType: MutableState<String>,
    name: MutableState<String>,
    os: MutableState<String>,
    browser: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = stringResource(R.string.devices_qr_platform_label),
            style = MaterialTheme.typography.labelMedium
        )
        // Scrolls horizontally so all chips stay reachable on narrow screens.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The first string of each pair is the key stored in selectedType and later passed to
            // onSubmit as the type. The second is the localized chip label. If selectedType holds
            // any other value, no chip shows as selected.
            val types = listOf(
                "DESKTOP" to stringResource(R.string.devices_type_desktop),
                "WEB"     to stringResource(R.string.devices_type_web),
                "TABLET"  to stringResource(R.string.devices_type_tablet),
                "ANDROID" to stringResource(R.string.devices_type_android)
            )
            // Tapping a chip, even the already selected one, overwrites all three fields with that
            // type's defaults and discards anything typed. For example, tapping TABLET sets os to
            // "Android Tablet" and empties browser.
            types.forEach { (type, label) ->
                FilterChip(
                    selected = selectedType.value == type,
                    onClick  = {
                        selectedType.value = type
                        // Prefill the fields with defaults for the chosen device type
                        when (type) {
                            "DESKTOP" -> { name.value = "DL Desktop";          os.value = "Windows 11";     browser.value = "Desktop App" }
                            "WEB"     -> { name.value = "DL Web Browser";      os.value = "Web";            browser.value = "Chrome"      }
                            "TABLET"  -> { name.value = "DL Tablet";           os.value = "Android Tablet"; browser.value = ""            }
                            "ANDROID" -> { name.value = "Secondary Android";   os.value = "Android";        browser.value = ""            }
                        }
                    },
                    label = { Text(label) }
                )
            }
        }
        // Each field writes every keystroke back to its state, so later chip taps and the submit
        // button see the current text.
        DlTextField(
            value         = name.value,
            onValueChange = { name.value = it },
            label         = stringResource(R.string.devices_name_label)
        )
        DlTextField(
            value         = os.value,
            onValueChange = { os.value = it },
            label         = stringResource(R.string.devices_os_label)
        )
        DlTextField(
            value         = browser.value,
            onValueChange = { browser.value = it },
            label         = stringResource(R.string.devices_browser_label)
        )
    }
}


/**
 * Calls onSubmit with the arguments in the order name, type, os, browser. The state values are
 * read at click time.
 */
@Composable
fun LinkedDevicesSubmitButton(
    onSubmit: (name: String, type: String, os: String, browser: String) -> Unit,
    selectedType: MutableState<String>,
    name: MutableState<String>,
    os: MutableState<String>,
    browser: MutableState<String>,
    pending: MutableState<Boolean>
) {
    // pending is set to false only after onSubmit returns. If onSubmit throws, pending keeps its
    // value.
    Button(onClick = {
        onSubmit(name.value, selectedType.value, os.value, browser.value)
        pending.value = false
    }) {
        Text("Link device")
    }
}
