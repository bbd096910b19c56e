/*
 * Hosts a web mini app in a WebView, and only when its launch URL passes an HTTPS origin
 * allowlist; profile sharing is held behind an in-screen consent card. isMiniAppOriginAllowed is
 * used twice: once on the launch URL before any WebView exists, then on each navigation the
 * WebView's client intercepts. Consent and block-reason state are keyed to miniApp.id, so showing
 * another listing resets both. Setting blockedReason from inside the WebView recomposes the screen
 * into the error card, which removes the WebView and disposes it.
 */
package com.example.ui.screens

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.model.MiniAppListing
import com.example.ui.components.DlFocalCard
import com.example.ui.components.DlHairlineDivider
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTopBar
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.LocalDlTokens
import com.example.ui.theme.DlCrimson

fun isMiniAppOriginAllowed(url: String, allowedOrigins: List<String>): Boolean {
    // A parse failure returns false instead of throwing to the caller.
    val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    // A relative string has a null scheme, and the null-receiver equals returns false, so it is
    // rejected here.
    if (!parsed.scheme.equals("https", ignoreCase = true)) return false
    val host = parsed.host?.lowercase().orEmpty()
    if (host.isBlank()) return false
    val origin = "https://$host"
    return allowedOrigins.any { it.equals(origin, ignoreCase = true) }
}

@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
@Composable
fun MiniAppHostScreen(miniApp: MiniAppListing, currentUserId: String, currentDisplayName: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val tokens = LocalDlTokens.current
    // Nothing on this screen sets consent back to false; only a different miniApp.id starts it
    // over.
    val consentGranted = remember(miniApp.id) { mutableStateOf(false) }
    val blockedReason = remember(miniApp.id) { mutableStateOf<String?>(null) }
    // Recomputed only when the launch URL or allowlist changes, not on every recomposition.
    val allowedOrigin = remember(miniApp.launchUrl, miniApp.allowedOrigins) { isMiniAppOriginAllowed(miniApp.launchUrl, miniApp.allowedOrigins) }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).testTag("mini_app_host_screen")) {
        DlTopBar(title = miniApp.title.ifBlank { "Mini App" }, subtitle = miniApp.launchUrl, onBack = onBack)
        Surface(
            modifier = Modifier.fillMaxWidth().padding(horizontal = DlSpacing.base, vertical = DlSpacing.sm),
            shape = RoundedCornerShape(12.dp),
            color = tokens.surfaceElevated,
            border = androidx.compose.foundation.BorderStroke(1.dp, tokens.hairline)
        ) {
            Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Lock, contentDescription = null, tint = tokens.statusOnline)
                Column(modifier = Modifier.weight(1f)) {
                    Text("Sandboxed Mini App Session", style = MaterialTheme.typography.titleSmall, color = tokens.textPrimary)
                    // The banner text and the pill below both follow consentGranted, so they
                    // switch together when Allow is tapped.
                    Text(
                        if (consentGranted.value) "Shared basic profile ID & display name. Auth tokens and private keys remain isolated." else "No profile data shared yet. Zero auth tokens are exposed to the sandbox.",
                        style = MaterialTheme.typography.bodySmall,
                        color = tokens.textSecondary
                    )
                }
                DlStatusPill(text = if (consentGranted.value) "Shared" else "Isolated", color = if (consentGranted.value) tokens.statusOnline else tokens.statusAway)
            }
        }
        // The consent card is removed once consent is granted.
        if (!consentGranted.value) {
            DlFocalCard(modifier = Modifier.padding(horizontal = DlSpacing.base, vertical = 4.dp).testTag("mini_app_consent_card")) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.VerifiedUser, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    Text("Permission Request", style = MaterialTheme.typography.titleSmall, color = tokens.textPrimary)
                }
                Spacer(modifier = Modifier.height(4.dp))
                // An empty scope list joins to an empty string, so "profile:read" is shown in its
                // place; a non-empty list is shown unchanged.
                Text("${miniApp.title} requests access to: ${miniApp.requestedScopes.joinToString(", ").ifBlank { "profile:read" }}.", style = MaterialTheme.typography.bodySmall, color = tokens.textSecondary)
                Spacer(modifier = Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The bridge lambda set up below reads this same state, so a grant made after
                    // the page has loaded is visible to it without rebuilding the WebView.
                    DlPrimaryButton(text = "Allow Basic Profile", onClick = { consentGranted.value = true }, modifier = Modifier.testTag("mini_app_allow_consent_button"))
                    DlSecondaryButton(text = "Close", onClick = onBack, modifier = Modifier.testTag("mini_app_decline_button"))
                }
            }
        }
        DlHairlineDivider()
        when {
            // Covers both a launch URL that failed the check and a navigation blocked later.
            // Either one replaces the WebView entirely.
            blockedReason.value != null || !allowedOrigin -> {
                Box(modifier = Modifier.fillMaxSize().padding(DlSpacing.base), contentAlignment = Alignment.Center) {
                    DlFocalCard(containerColor = DlCrimson) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Filled.Public, contentDescription = null, tint = DlCrimson)
                            Text("Origin Security Guard", style = MaterialTheme.typography.titleMedium, color = DlCrimson)
                        }
                        Spacer(modifier = Modifier.height(6.dp))
                        // A message set during navigation takes precedence and names the rejected
                        // URL. Otherwise the generic launch-URL message is shown.
                        Text(blockedReason.value ?: "Blocked navigation: Mini App URL must use HTTPS on an approved origin.", style = MaterialTheme.typography.bodySmall, color = tokens.textSecondary)
                    }
                }
            }
            else -> {
                // Holds the WebView built by the factory so that onDispose can tear it down.
                val webRef = remember { mutableStateOf<WebView?>(null) }
                DisposableEffect(miniApp.id) {
                    // Runs when this branch leaves composition, for example after a blocked
                    // navigation, or when miniApp.id changes. It detaches the interface under the
                    // same name it was added with before destroying the WebView.
                    onDispose { webRef.value?.apply { stopLoading(); removeJavascriptInterface("DlMiniAppBridge"); destroy() } }
                }
                AndroidView(
                    modifier = Modifier.fillMaxSize().testTag("mini_app_webview"),
                    factory = {
                        WebView(it).apply {
                            // Scripts and DOM storage are on. File and content-URI access are off,
                            // and mixed content is refused, so an HTTPS page cannot pull in HTTP
                            // subresources.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.allowFileAccess = false
                            settings.allowContentAccess = false
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            // Consent is passed as a lambda rather than a value, so it is read
                            // whenever the bridge invokes it.
                            addJavascriptInterface(DlMiniAppBridge(currentUserId, currentDisplayName) { consentGranted.value }, "DlMiniAppBridge")
                            webViewClient = object : WebViewClient() {
                                // Returning true cancels the navigation. The launch URL itself was
                                // already checked before this branch was reached.
                                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                    val url = request?.url?.toString().orEmpty()
                                    val blocked = !isMiniAppOriginAllowed(url, miniApp.allowedOrigins)
                                    // Writing this state recomposes into the blocked branch, which
                                    // disposes this WebView.
                                    if (blocked) blockedReason.value = "Blocked external navigation outside allowed origin: $url"
                                    return blocked
                                }
                            }
                            // The bridge and client are attached before loading, so they are
                            // already in place when the first page starts loading.
                            loadUrl(miniApp.launchUrl)
                            webRef.value = this
                        }
                    }
                )
            }
        }
    }
}
