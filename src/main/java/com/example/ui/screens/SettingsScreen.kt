/*
 * The settings destination: one section per SettingsCategory (account, privacy, appearance, chats,
 * notifications, storage, devices, security, about). Profile and privacy go through
 * updateProfile, the synced settings through updateSettings, and the device-only preferences and
 * the language through PreferencesRepository. Secondary screens (account status, policies,
 * business suite, developer portal, bot console, support, update center, admin) replace the
 * settings content while open; sheets and dialogs (PIN, accounts, plans, phone link, backup
 * passphrase, delete account) open over it.
 */
package com.example.ui.screens

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.core.AppApkInfo
import com.example.core.CountryDialCode
import com.example.core.LocalStorageManager
import com.example.core.PhoneNumberHelper
import com.example.core.SecurityPrivacyManager
import com.example.core.findActivity
import com.example.data.model.OnlineStatus
import com.example.data.model.SettingsCategory
import com.example.data.model.UiState
import com.example.data.model.UserProfile
import com.example.data.model.UserSetting
import com.example.data.repository.AppearancePrefs
import com.example.data.repository.PreferencesRepository
import com.example.ui.components.DlCard
import com.example.ui.components.DlLanguageSelector
import com.example.ui.components.DlListRow
import com.example.ui.components.DlPrimaryButton
import com.example.ui.components.DlSecondaryButton
import com.example.ui.components.DlSectionHeader
import com.example.ui.components.DlStatusPill
import com.example.ui.components.DlTextField
import com.example.ui.components.DlTopBar
import com.example.ui.components.formatRelativeTimeLocalized
import com.example.ui.components.localizedLabel
import com.example.ui.components.localizedTitle
import com.example.ui.theme.DlSpacing
import com.example.ui.theme.accentColorOptions
import com.example.ui.viewmodel.DlChatViewModel
import com.google.firebase.auth.PhoneAuthProvider
import java.io.File
import kotlinx.coroutines.launch

/**
 * Builds the whole settings UI in one composable. It first collects every flow it reads. It then
 * either hands the content to a secondary destination chosen by the screen string and returns, or
 * draws every section followed by whichever sheets and dialogs are flagged open. All dialog flags,
 * the passphrase and the APK export status are held in remember state here. They survive
 * recomposition but are reset whenever this composable leaves composition and is created again.
 */
@Composable
fun SettingsScreen(viewModel: DlChatViewModel, preferencesRepository: PreferencesRepository, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // This scope belongs to this composable. saveLocal and the APK export launch into it, so that
    // work is cancelled if the screen leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    val uid = viewModel.currentUserId
    val v3 = viewModel.v3
    val v6 = viewModel.v6

    val profileState by viewModel.myProfileState.collectAsStateWithLifecycle()
    val settingsState by viewModel.settingsState.collectAsStateWithLifecycle()
    // The initial AppearancePrefs() means the first frames show default local preferences until
    // the repository flow emits. Unlike the other flows here, this one is collected with
    // collectAsState, not collectAsStateWithLifecycle, so it keeps collecting while the lifecycle
    // is stopped.
    val prefs by preferencesRepository.appearanceFlow.collectAsState(initial = AppearancePrefs())
    val storage by viewModel.storageBreakdown.collectAsStateWithLifecycle()
    val backupsState by viewModel.backupsState.collectAsStateWithLifecycle()
    val devicesState by viewModel.devicesState.collectAsStateWithLifecycle()
    val pairingSessions by v3.pairingSessionsState.collectAsStateWithLifecycle()
    val keyBundles by v3.deviceKeyBundlesState.collectAsStateWithLifecycle()
    val deviceAlerts by v3.deviceNotificationsState.collectAsStateWithLifecycle()
    val challenge by v3.activeChallenge.collectAsStateWithLifecycle()
    val pendingSync by v3.pendingSyncCount.collectAsStateWithLifecycle()
    val localAccounts by v3.localAccounts.collectAsStateWithLifecycle()
    val accountSessions by v3.accountSessionsState.collectAsStateWithLifecycle()
    val phoneProfile by v6.phoneAuthProfileState.collectAsStateWithLifecycle()
    val staffRole by v6.staffRoleState.collectAsStateWithLifecycle()
    val enforcement by v6.myEnforcementState.collectAsStateWithLifecycle()
    val warnings by v6.myWarningsState.collectAsStateWithLifecycle()
    val restrictions by v6.myRestrictionsState.collectAsStateWithLifecycle()
    val appeals by v6.myAppealsState.collectAsStateWithLifecycle()
    // Collected so that an encrypted backup holds the chats, notes and contact count it reads.
    viewModel.myChatsState.collectAsStateWithLifecycle()
    viewModel.savedMessagesState.collectAsStateWithLifecycle()
    viewModel.contactsState.collectAsStateWithLifecycle()

    // While the profile state is anything but Success (loading or error), a UserProfile holding
    // only uid is used. The privacy switches then show that type's defaults, and toggling one
    // saves a copy built from those defaults.
    val profile = (profileState as? UiState.Success)?.data ?: UserProfile(userId = uid)
    // Same fallback for the synced settings: until settingsState is Success, every switch and chip
    // below reads UserSetting defaults for uid, and a change saves a copy of them.
    val setting = (settingsState as? UiState.Success)?.data ?: UserSetting(userId = uid)

    // A null value shows the settings list. Each key handled in the when below swaps the whole
    // content for a secondary screen, and every one of those screens gets a back or dismiss
    // callback that sets this to null again.
    var screen by remember { mutableStateOf<String?>(null) }
    var showPin by remember { mutableStateOf(false) }
    // Read from SecurityPrivacyManager only once, when first composed, because remember has no
    // key. After that only the PinSetupDialog callbacks change it.
    var pinSet by remember { mutableStateOf(SecurityPrivacyManager.hasPinSet(context, uid)) }
    var showAccounts by remember { mutableStateOf(false) }
    var showPlans by remember { mutableStateOf(false) }
    var showPhone by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showDraftPolicies by remember { mutableStateOf(false) }
    // "export" or "restore" while the passphrase dialog is open.
    var backupMode by remember { mutableStateOf<String?>(null) }
    // Cleared whenever either backup button opens the dialog, and deliberately left in place after
    // the dialog closes. The export and restore launcher callbacks read it only when the document
    // picker returns.
    var passphrase by remember { mutableStateOf("") }
    // These three are kept as MutableState objects rather than delegated vars, so the objects
    // themselves can be handed to exportApk, which updates them from its coroutine. The export
    // button reads isExportingApk to disable itself, and the status text reads the other two.
    val isExportingApk = remember { mutableStateOf(false) }
    val apkExportError = remember { mutableStateOf(false) }
    val apkExportStatus = remember { mutableStateOf<String?>(null) }

    // The Unit key makes the storage refresh run once each time this composable enters
    // composition, not on every recomposition. Because it sits above the screen switch, opening a
    // secondary screen does not restart it.
    LaunchedEffect(Unit) { viewModel.refreshStorageStats() }

    // The picker returns null when the user cancels, in which case no export is started. Otherwise
    // the chosen destination and the current passphrase go to exportEncryptedBackup.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri != null) viewModel.exportEncryptedBackup(context, uri, passphrase)
    }
    // Same shape for restore. Only a chosen file triggers restoreEncryptedBackup, with whatever
    // passphrase was typed in the dialog.
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.restoreEncryptedBackup(context, uri, passphrase)
    }
    // Computed once per composition lifetime. If getPackageInfo throws, runCatching yields null
    // info, so versionName is "", versionCode is 0 and the suggested name becomes "dlchat-.apk".
    // The size is null when sourceDir is null or does not point to a regular file, and the APK
    // card then prints the size-unavailable string.
    val apkInfo = remember {
        val info = runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
        val path = context.applicationInfo.sourceDir
        AppApkInfo(
            versionName = info?.versionName.orEmpty(),
            versionCode = info?.longVersionCode ?: 0L,
            apkSizeBytes = path?.let { File(it) }?.takeIf { it.isFile }?.length(),
            sourcePath = path,
            suggestedFileName = "dlchat-${info?.versionName.orEmpty()}.apk"
        )
    }
    // An export starts only when a destination URI came back. exportApk runs in scope and receives
    // the three status states so it can report progress and outcome to the APK card.
    val apkLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/vnd.android.package-archive")) { uri ->
        if (uri != null) scope.launch { exportApk(context, uri, apkInfo, isExportingApk, apkExportError, apkExportStatus) }
    }
    // Holds the image chosen through GetContent until the profile is saved. ProfileCard reads it
    // to mark the change-photo button, and the save callback passes it on as avatarUri and then
    // clears it.
    val photoLauncherTarget = remember { mutableStateOf<Uri?>(null) }
    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) photoLauncherTarget.value = uri
    }

    // Sends every field of p in a single updateProfile call, so changing one flag still resubmits
    // all the others exactly as they are in p. avatarUri defaults to null; only the ProfileCard
    // save passes a picked photo.
    fun saveProfile(p: UserProfile, avatarUri: Uri? = null) = viewModel.updateProfile(
        context, p.username, p.displayName, p.bio, p.avatarColor, avatarUri, p.onlineStatus, p.showLastSeen,
        p.showOnline, p.readReceipts, p.discoverable, p.twoFactorEnabled, p.profilePhotoVisibility, p.statusMessage
    )
    fun saveSetting(s: UserSetting) = viewModel.updateSettings(s)
    // Runs block with the repository as receiver in a new coroutine and returns at once. The
    // caller does not wait for the write, and the switch redraws only when appearanceFlow emits
    // the new value.
    fun saveLocal(block: suspend PreferencesRepository.() -> Unit) { scope.launch { preferencesRepository.block() } }

    // A value that matches a branch draws that screen and returns early. Neither the settings
    // column nor any dialog below is composed while a secondary screen is open, but the dialog
    // flags keep their values and the dialogs reappear on return. A value matching no branch falls
    // through to the normal list.
    when (screen) {
        "account_status" -> {
            // The appeal callback looks up the restriction by id and uses its enforcedByUid. If no
            // restriction matches, it falls back to enforcement's lastEnforcedBy, or to an empty
            // string when enforcement is null; the middle callback argument is ignored. Reviewing
            // guidelines jumps straight to the policies screen, whose back action returns to the
            // settings list rather than to account status.
            AccountStatusScreen(
                enforcement = enforcement,
                warnings = warnings,
                restrictions = restrictions,
                appeals = appeals,
                onBack = { screen = null },
                onAcknowledgeWarning = v6::acknowledgeWarning,
                onSubmitAppeal = { restrictionId, _, message ->
                    val enforcer = restrictions.firstOrNull { it.id == restrictionId }?.enforcedByUid
                        ?: enforcement?.lastEnforcedBy.orEmpty()
                    v6.submitAppeal(restrictionId, enforcer, message)
                },
                onProvideAppealInfo = v6::provideAppealAdditionalInfo,
                onReviewGuidelines = { screen = "policies" },
                modifier = modifier
            )
            return
        }
        "policies" -> { CommunityPoliciesScreen(onBack = { screen = null }, modifier = modifier); return }
        "business" -> { BusinessSuiteHost(viewModel = viewModel, onBack = { screen = null }); return }
        "developer" -> { DeveloperPortalScreen(viewModel = viewModel, onBack = { screen = null }); return }
        "bots" -> { BotConsoleHost(viewModel = viewModel, onDismiss = { screen = null }); return }
        "support" -> { SupportCenterScreen(viewModel = viewModel, onBack = { screen = null }); return }
        "admin" -> { AdminDashboardScreen(viewModel = viewModel, onBack = { screen = null }); return }
        "updates" -> { UpdateCenterScreen(viewModel = viewModel, onBack = { screen = null }); return }
    }

    Column(modifier = modifier.fillMaxSize().testTag("settings_screen")) {
        DlTopBar(title = stringResource(R.string.settings_title), subtitle = stringResource(R.string.settings_subtitle))
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(DlSpacing.base),
            verticalArrangement = Arrangement.spacedBy(DlSpacing.sm)
        ) {
            // Emits one header per SettingsCategory entry, in declaration order, each tagged
            // settings_section_ plus the entry name, followed by the body the when picks for that
            // entry.
            SettingsCategory.entries.forEach { category ->
                DlSectionHeader(title = category.localizedTitle(), modifier = Modifier.testTag("settings_section_${category.name}"))
                when (category) {
                    SettingsCategory.ACCOUNT -> {
                        // Saves the edited profile together with the currently picked photo, then
                        // clears the pick. A later save therefore sends no photo unless a new one
                        // was chosen.
                        ProfileCard(profile, photoLauncherTarget, onPickPhoto = { photoLauncher.launch("image/*") }) { edited ->
                            saveProfile(edited, photoLauncherTarget.value)
                            photoLauncherTarget.value = null
                        }
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(stringResource(R.string.settings_pro_card_sub), modifier = Modifier.weight(1f))
                                // The comparison ignores case, so "pro" or "Pro" shows the pro
                                // pill. Any other tier, including an empty one, shows the free
                                // pill.
                                DlStatusPill(stringResource(if (profile.premiumTier.equals("PRO", true)) R.string.settings_pro_tier_pro else R.string.settings_pro_tier_free))
                            }
                            SettingsButton(R.string.settings_pro_tier_btn, "settings_plans_button") { showPlans = true }
                            SettingsButton(R.string.settings_switch_account, "settings_switch_account_button") { showAccounts = true }
                        }
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            // A missing phone profile and a missing number both become "", which
                            // the card treats as no linked phone.
                            val phone = phoneProfile?.phoneE164.orEmpty()
                            Text(if (phone.isBlank()) stringResource(R.string.settings_phone_unlinked) else phone, modifier = Modifier.testTag("settings_phone_number"))
                            Text(
                                stringResource(if (phone.isBlank()) R.string.settings_phone_unlinked_sub else R.string.settings_phone_verified_sub),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Linking and changing use the same dialog; only the button label
                            // depends on whether a number is present.
                            SettingsButton(if (phone.isBlank()) R.string.settings_link_phone_cta else R.string.settings_change_phone_cta, "settings_link_phone_button") { showPhone = true }
                            if (phone.isNotBlank()) {
                                // Shown only once a number is linked. The switch is on only when
                                // whatsappOptIn is exactly true, so a null profile reads as off.
                                SettingSwitch(R.string.settings_whatsapp_optin_label, phoneProfile?.whatsappOptIn == true, "settings_whatsapp_optin") { v6.updateWhatsAppOptIn(it) }
                            }
                        }
                        LegionLinkCard(viewModel = viewModel)
                        // Sign-out runs immediately with no confirmation, unlike deletion, which
                        // goes through the dialog at the end.
                        SettingsButton(R.string.settings_sign_out, "settings_sign_out_button") { viewModel.signOut(context) }
                        SettingsButton(R.string.settings_delete_account, "settings_delete_account_button") { showDelete = true }
                    }
                    SettingsCategory.PRIVACY -> {
                        // Each privacy switch saves a copy of the last loaded profile with one
                        // flag changed and no avatar URI. Text still being edited in ProfileCard
                        // is not part of these saves.
                        SettingSwitch(R.string.settings_privacy_last_seen, profile.showLastSeen, "settings_last_seen") { saveProfile(profile.copy(showLastSeen = it)) }
                        SettingSwitch(R.string.settings_privacy_online, profile.showOnline, "settings_show_online") { saveProfile(profile.copy(showOnline = it)) }
                        SettingSwitch(R.string.settings_privacy_read_receipts, profile.readReceipts, "settings_read_receipts") { saveProfile(profile.copy(readReceipts = it)) }
                        SettingSwitch(R.string.settings_privacy_discoverable, profile.discoverable, "settings_discoverable") { saveProfile(profile.copy(discoverable = it)) }
                        SettingSwitch(R.string.settings_privacy_two_step, profile.twoFactorEnabled, "settings_two_step") { saveProfile(profile.copy(twoFactorEnabled = it)) }
                        ChipRow(
                            R.string.settings_photo_vis_label,
                            listOf("EVERYONE" to R.string.settings_vis_everyone, "CONTACTS" to R.string.settings_vis_contacts, "NOBODY" to R.string.settings_vis_nobody),
                            profile.profilePhotoVisibility, "settings_photo_vis"
                        ) { saveProfile(profile.copy(profilePhotoVisibility = it)) }
                        // These four toggles belong to the synced settings, so they go through
                        // saveSetting and not the profile.
                        SettingSwitch(R.string.settings_privacy_hide_previews, setting.hideNotificationContent, "settings_hide_previews") { saveSetting(setting.copy(hideNotificationContent = it)) }
                        SettingSwitch(R.string.settings_privacy_app_lock, setting.appLockEnabled, "settings_app_lock") { saveSetting(setting.copy(appLockEnabled = it)) }
                        SettingSwitch(R.string.settings_privacy_biometrics, setting.biometricLockEnabled, "settings_biometrics") { saveSetting(setting.copy(biometricLockEnabled = it)) }
                        SettingSwitch(R.string.settings_privacy_block_screenshots, setting.screenshotProtectionEnabled, "settings_block_screenshots") { saveSetting(setting.copy(screenshotProtectionEnabled = it)) }
                    }
                    SettingsCategory.APPEARANCE -> {
                        // Stored theme values are plain strings. A chip is marked only when the
                        // stored string matches its key exactly, so a value outside this list
                        // leaves every chip unmarked.
                        ChipRow(
                            R.string.settings_theme_label,
                            listOf("SYSTEM" to R.string.settings_theme_system, "LIGHT" to R.string.settings_theme_light, "DARK" to R.string.settings_theme_dark),
                            setting.themeMode, "settings_theme"
                        ) { saveSetting(setting.copy(themeMode = it)) }
                        // For each accent option, the second element becomes the chip value
                        // written to accentColorHex, and the first element is the label shown.
                        TextChipRow(stringResource(R.string.settings_accent_label), accentColorOptions.map { it.second to it.first }, setting.accentColorHex, "settings_accent") {
                            saveSetting(setting.copy(accentColorHex = it))
                        }
                        TextChipRow(stringResource(R.string.settings_font_scale_label), listOf(0.85, 1.0, 1.15, 1.35).map { it.toString() to "${Math.round(it * 100)}%" }, setting.fontScale.toString(), "settings_font_scale") {
                            saveSetting(setting.copy(fontScale = it.toDouble()))
                        }
                        ChipRow(
                            R.string.settings_wallpaper_label,
                            listOf("constellation" to R.string.settings_wallpaper_constellation, "obsidian" to R.string.settings_wallpaper_obsidian),
                            setting.wallpaperId, "settings_wallpaper"
                        ) { saveSetting(setting.copy(wallpaperId = it)) }
                        ChipRow(
                            R.string.settings_bubble_label,
                            listOf("MODERN" to R.string.settings_bubble_modern, "CLASSIC" to R.string.settings_bubble_classic, "COMPACT" to R.string.settings_bubble_compact, "MINIMAL" to R.string.settings_bubble_minimal),
                            setting.bubbleStyle, "settings_bubble"
                        ) { saveSetting(setting.copy(bubbleStyle = it)) }
                        // Reduced motion and compact density are device-only preferences. Each
                        // call passes only the named argument that changed.
                        SettingSwitch(R.string.settings_reduced_motion, prefs.reducedMotion, "settings_reduced_motion") { v -> saveLocal { saveLocalUiPreferences(reducedMotion = v) } }
                        SettingSwitch(R.string.settings_compact_density, prefs.compactDensity, "settings_compact_density") { v -> saveLocal { saveLocalUiPreferences(compactDensity = v) } }
                        // The current language is read from the local preferences, but a new
                        // choice goes through the view model instead of saveLocal.
                        DlLanguageSelector(selectedLanguage = prefs.appLanguage, onSelectLanguage = viewModel::setAppLanguage)
                    }
                    SettingsCategory.CHATS -> {
                        SettingSwitch(R.string.settings_enable_ai, setting.aiEnabled, "settings_ai_enabled") { saveSetting(setting.copy(aiEnabled = it)) }
                        SettingSwitch(R.string.settings_auto_download, setting.autoDownloadMedia, "settings_auto_download") { saveSetting(setting.copy(autoDownloadMedia = it)) }
                        // Wi-Fi-only media is kept on the device, while auto-download directly
                        // above it and auto-sync below it are synced settings.
                        SettingSwitch(R.string.settings_wifi_only, prefs.wifiOnlyMedia, "settings_wifi_only") { v -> saveLocal { saveLocalUiPreferences(wifiOnlyMedia = v) } }
                        SettingSwitch(R.string.settings_auto_sync, setting.autoSyncOfflineQueue, "settings_auto_sync") { saveSetting(setting.copy(autoSyncOfflineQueue = it)) }
                    }
                    SettingsCategory.NOTIFICATIONS -> {
                        // In this section the master toggle, sound and do-not-disturb are synced.
                        // Message, group, call and vibration toggles are local, so each switch
                        // must write to the same store it reads from.
                        SettingSwitch(R.string.settings_notif_all, setting.notificationsEnabled, "settings_notif_all") { saveSetting(setting.copy(notificationsEnabled = it)) }
                        SettingSwitch(R.string.settings_notif_messages, prefs.messageNotifications, "settings_notif_messages") { v -> saveLocal { saveLocalUiPreferences(messageNotifications = v) } }
                        SettingSwitch(R.string.settings_notif_groups, prefs.groupNotifications, "settings_notif_groups") { v -> saveLocal { saveLocalUiPreferences(groupNotifications = v) } }
                        SettingSwitch(R.string.settings_notif_calls, prefs.callNotifications, "settings_notif_calls") { v -> saveLocal { saveLocalUiPreferences(callNotifications = v) } }
                        SettingSwitch(R.string.settings_notif_sound, setting.soundEnabled, "settings_notif_sound") { saveSetting(setting.copy(soundEnabled = it)) }
                        SettingSwitch(R.string.settings_notif_vibration, prefs.vibrationEnabled, "settings_notif_vibration") { v -> saveLocal { saveLocalUiPreferences(vibrationEnabled = v) } }
                        SettingSwitch(R.string.settings_notif_dnd, setting.dndEnabled, "settings_dnd") { saveSetting(setting.copy(dndEnabled = it)) }
                        Text(stringResource(R.string.settings_notif_disclosure), style = MaterialTheme.typography.bodySmall)
                    }
                    SettingsCategory.STORAGE -> {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            // Byte counts are turned into text by
                            // LocalStorageManager.formatByteCount.
                            Text(stringResource(R.string.settings_storage_usage) + ": " + LocalStorageManager.formatByteCount(storage.totalBytes), modifier = Modifier.testTag("settings_storage_total"))
                            // The cache line is the sum of the voice, image and other cache sizes,
                            // formatted once.
                            Text(
                                stringResource(R.string.settings_local_cache_title) + ": " +
                                    LocalStorageManager.formatByteCount(storage.voiceCacheBytes + storage.imageCacheBytes + storage.otherCacheBytes),
                                style = MaterialTheme.typography.bodySmall
                            )
                            SettingsButton(R.string.settings_clear_cache, "settings_clear_cache_button") { viewModel.clearLocalCache() }
                        }
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.settings_sync_queue_title))
                            // The pending count is appended as a raw number after the localized
                            // label.
                            Text(stringResource(R.string.settings_sync_queue_sub) + ": $pendingSync", style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("settings_sync_pending"))
                            SettingsButton(R.string.settings_flush_sync, "settings_flush_sync_button") { v3.flushOfflineSyncQueue() }
                        }
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.settings_apk_section_title))
                            Text(stringResource(R.string.settings_apk_section_desc), style = MaterialTheme.typography.bodySmall)
                            // Shows the version name followed by either the formatted APK size or
                            // the size-unavailable string when apkSizeBytes is null.
                            Text(
                                stringResource(R.string.settings_apk_meta_label) + ": ${apkInfo.versionName} · " +
                                    (apkInfo.apkSizeBytes?.let { LocalStorageManager.formatByteCount(it) } ?: stringResource(R.string.settings_apk_size_unavailable)),
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Appears only after exportApk has set a message. It is drawn in the
                            // error colour when apkExportError is true and in the primary colour
                            // otherwise.
                            apkExportStatus.value?.let { Text(it, color = if (apkExportError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary, modifier = Modifier.testTag("settings_apk_status")) }
                            // Disabled while isExportingApk is true, so a second export cannot
                            // start. The picker is offered apkInfo.suggestedFileName.
                            DlSecondaryButton(
                                stringResource(R.string.settings_apk_export_btn), { apkLauncher.launch(apkInfo.suggestedFileName) },
                                modifier = Modifier.testTag("settings_apk_export_button"), enabled = !isExportingApk.value
                            )
                        }
                    }
                    SettingsCategory.DEVICES -> {
                        // Each list falls back to empty when its state is not Success, so loading
                        // and failure both look like having no entries. A confirmed scanned QR may
                        // report a chat id, which is then opened through selectChat.
                        LinkedDevicesSection(
                            currentDeviceId = v3.currentDeviceId,
                            devices = (devicesState as? UiState.Success)?.data.orEmpty(),
                            pairingSessions = (pairingSessions as? UiState.Success)?.data.orEmpty(),
                            deviceKeyBundles = (keyBundles as? UiState.Success)?.data.orEmpty(),
                            deviceNotifications = (deviceAlerts as? UiState.Success)?.data.orEmpty(),
                            challenge = challenge,
                            onGeneratePairingQr = v3::generatePairingQr,
                            onCancelPairing = v3::cancelActivePairing,
                            onConfirmScannedQr = { raw -> v3.confirmScannedPairingQr(raw) { chatId, _ -> viewModel.selectChat(chatId) } },
                            onConfirmManualPairing = v3::confirmManualPairing,
                            onRenameDevice = v3::renameDevice,
                            onRotateDeviceToken = v3::rotateDeviceToken,
                            onRevokeDevice = viewModel::revokeDevice,
                            onRevokeAllOtherDevices = v3::revokeAllOtherDevices,
                            onMarkNotificationRead = v3::markNotificationRead
                        )
                    }
                    SettingsCategory.SECURITY -> {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            // Both the status line and the button label follow pinSet, which the
                            // PIN dialog callbacks keep current.
                            Text(stringResource(if (pinSet) R.string.settings_pin_status_ready else R.string.settings_pin_status_none), modifier = Modifier.testTag("settings_pin_status"))
                            SettingsButton(if (pinSet) R.string.settings_pin_set_btn else R.string.settings_pin_create_btn, "settings_pin_button") { showPin = true }
                        }
                        // Keys are seconds as strings: "0", "30", "60" and "300". The stored
                        // autoLockSeconds is compared by toString, so a value such as 120 marks no
                        // chip. A tap parses the key with toInt before saving.
                        TextChipRow(
                            stringResource(R.string.settings_autolock_label),
                            listOf(
                                "0" to stringResource(R.string.settings_autolock_immediately), "30" to stringResource(R.string.settings_autolock_30s),
                                "60" to stringResource(R.string.settings_autolock_1m), "300" to stringResource(R.string.settings_autolock_5m)
                            ),
                            setting.autoLockSeconds.toString(), "settings_autolock"
                        ) { saveSetting(setting.copy(autoLockSeconds = it.toInt())) }
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.settings_identity_card_title))
                            Text(stringResource(R.string.settings_identity_card_sub), style = MaterialTheme.typography.bodySmall)
                            // Prints the profile's key fingerprint and key version.
                            Text(
                                stringResource(R.string.settings_identity_key_header) + ": " + profile.publicKeyFingerprint + " · " +
                                    stringResource(R.string.contacts_key_version, profile.keyVersion),
                                style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("settings_identity_key")
                            )
                            // Key rotation is triggered directly from this button, with no
                            // confirmation step on this screen.
                            SettingsButton(R.string.settings_rotate_keys, "settings_rotate_keys_button") { viewModel.rotateIdentityKeys(context) }
                        }
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            // Both buttons empty the passphrase before opening the dialog, so a
                            // previous entry is never prefilled. backupMode then selects the
                            // dialog title and which picker the confirm button starts.
                            SettingsButton(R.string.settings_export_backup, "settings_export_backup_button") { passphrase = ""; backupMode = "export" }
                            SettingsButton(R.string.settings_restore_backup, "settings_restore_backup_button") { passphrase = ""; backupMode = "restore" }
                            val backups = (backupsState as? UiState.Success)?.data.orEmpty()
                            // The header shows the total backup size from the storage breakdown,
                            // not a sum over the listed backups.
                            Text(stringResource(R.string.settings_backup_history) + " · " + LocalStorageManager.formatByteCount(storage.backupBytes))
                            // Lists backups newest first by createdAt, each row tagged with its
                            // id.
                            backups.sortedByDescending { it.createdAt }.forEach { backup ->
                                DlListRow(
                                    title = backup.fileName,
                                    subtitle = stringResource(R.string.settings_backup_item_meta, backup.itemCount, formatRelativeTimeLocalized(backup.createdAt)),
                                    modifier = Modifier.testTag("settings_backup_${backup.id}")
                                )
                            }
                        }
                    }
                    SettingsCategory.ABOUT -> {
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.settings_about_title) + " · " + stringResource(R.string.settings_about_tagline))
                            Text(stringResource(R.string.settings_about_desc), style = MaterialTheme.typography.bodySmall)
                            Text(stringResource(R.string.settings_about_highlights), style = MaterialTheme.typography.bodySmall)
                            SettingsButton(R.string.settings_update_center_btn, "settings_update_center_button") { screen = "updates" }
                            TextButton(onClick = { showDraftPolicies = true }, modifier = Modifier.testTag("settings_draft_policies_button")) {
                                Text(stringResource(R.string.policy_screen_title) + " · " + stringResource(R.string.policy_draft_badge))
                            }
                        }
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.settings_trust_support_card_title))
                            SettingsButton(R.string.settings_account_status_btn, "settings_account_status_button") { screen = "account_status" }
                            SettingsButton(R.string.settings_policies_btn, "settings_policies_button") { screen = "policies" }
                            SettingsButton(R.string.settings_support_center_btn, "settings_support_center_button") { screen = "support" }
                            // The admin entry appears when either the view model marks the user as
                            // admin or the staff role allows the staff console.
                            if (viewModel.isAdminUser || staffRole.canOpenStaffConsole) {
                                SettingsButton(R.string.settings_open_admin, "settings_open_admin_button") { screen = "admin" }
                            }
                        }
                        DlCard(modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.settings_ecosystem_card_title))
                            SettingsButton(R.string.settings_business_suite_btn, "settings_business_suite_button") { screen = "business" }
                            SettingsButton(R.string.settings_developer_portal_btn, "settings_developer_portal_button") { screen = "developer" }
                            SettingsButton(R.string.settings_bot_console_btn, "settings_bot_console_button") { screen = "bots" }
                        }
                    }
                }
            }
        }
    }

    // Saving a PIN sets pinSet to true and clearing one sets it to false, so the security card
    // updates without reading SecurityPrivacyManager again.
    if (showPin) {
        PinSetupDialog(
            uid = uid,
            isUpdate = pinSet,
            onDismiss = { showPin = false },
            onPinSaved = { pinSet = true },
            onPinCleared = { pinSet = false }
        )
    }
    if (showAccounts) {
        // Adding or switching accounts needs an Activity. If findActivity returns null, the
        // callback does nothing.
        MultiAccountSwitcherSheet(
            currentUid = uid,
            localAccounts = localAccounts,
            remoteSessions = (accountSessions as? UiState.Success)?.data.orEmpty(),
            onAddOrSwitchAccount = { context.findActivity()?.let { v3.switchAccountInteractive(it) } },
            onRemoveLocalSlot = v3::removeLocalAccountSlot,
            onDismiss = { showAccounts = false }
        )
    }
    // The plans sheet receives the same premiumTier string that the pro pill compares.
    if (showPlans) DlPremiumSheet(currentTier = profile.premiumTier, onDismiss = { showPlans = false })
    if (showDraftPolicies) DraftPoliciesDialog(onDismiss = { showDraftPolicies = false })
    if (showPhone) PhoneLinkDialog(viewModel, onDismiss = { showPhone = false })
    backupMode?.let { mode ->
        AlertDialog(
            onDismissRequest = { backupMode = null },
            title = { Text(stringResource(if (mode == "export") R.string.settings_export_backup else R.string.settings_restore_backup)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.settings_backup_dialog_hint), style = MaterialTheme.typography.bodySmall)
                    // The passphrase is masked with PasswordVisualTransformation while it is
                    // typed.
                    DlTextField(
                        value = passphrase, onValueChange = { passphrase = it }, label = stringResource(R.string.settings_backup_passphrase_label),
                        modifier = Modifier.testTag("settings_backup_passphrase_input"), visualTransformation = PasswordVisualTransformation()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        backupMode = null
                        if (mode == "export") exportLauncher.launch("dlchat_backup.dlbkp") else restoreLauncher.launch(arrayOf("*/*"))
                    },
                    modifier = Modifier.testTag("settings_backup_confirm_button")
                ) { Text(stringResource(R.string.common_ok)) }
            },
            dismissButton = { TextButton(onClick = { backupMode = null }) { Text(stringResource(R.string.common_cancel)) } }
        )
    }
    // Confirm hides the dialog before calling deleteAccount. This screen asks for no further
    // input.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            title = { Text(stringResource(R.string.settings_delete_dialog_title)) },
            text = { Text(stringResource(R.string.settings_delete_dialog_desc)) },
            confirmButton = {
                TextButton(
                    onClick = { showDelete = false; viewModel.deleteAccount(context) },
                    modifier = Modifier.testTag("settings_delete_confirm_button")
                ) { Text(stringResource(R.string.settings_delete_confirm), color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { showDelete = false }) { Text(stringResource(R.string.common_cancel)) } }
        )
    }
}

/** Display name, @handle, bio, avatar colour, photo, status presets and presence, saved together. */
@Composable
private fun ProfileCard(profile: UserProfile, pickedPhoto: MutableState<Uri?>, onPickPhoto: () -> Unit, onSave: (UserProfile) -> Unit) {
    // Each draft is remembered with its profile field as the key. When that field changes in the
    // incoming profile, for example once a save comes back or another device edits it, the draft
    // resets to the new value, and any unsaved text in that field is replaced.
    var name by remember(profile.displayName) { mutableStateOf(profile.displayName) }
    var handle by remember(profile.username) { mutableStateOf(profile.username) }
    var bio by remember(profile.bio) { mutableStateOf(profile.bio) }
    var color by remember(profile.avatarColor) { mutableStateOf(profile.avatarColor) }
    var status by remember(profile.statusMessage) { mutableStateOf(profile.statusMessage) }
    var presence by remember(profile.onlineStatus) { mutableStateOf(profile.onlineStatus) }
    val focusManager = LocalFocusManager.current
    DlCard(modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.settings_edit_profile), style = MaterialTheme.typography.titleMedium)
        // DlTextField is called positionally here with value, change handler, label and modifier.
        DlTextField(name, { name = it }, stringResource(R.string.settings_name_label), Modifier.testTag("settings_name_input"))
        DlTextField(handle, { handle = it }, stringResource(R.string.settings_username_label), Modifier.testTag("settings_username_input"))
        DlTextField(bio, { bio = it }, stringResource(R.string.settings_bio_label), Modifier.testTag("settings_bio_input"), singleLine = false)
        // The empty label makes TextChipRow draw no heading. It uses the same accent options as
        // the appearance section, but the chosen value only updates the local colour draft until
        // Save.
        TextChipRow("", accentColorOptions.map { it.second to it.first }, color, "settings_avatar_color") { color = it }
        TextButton(onClick = onPickPhoto, modifier = Modifier.testTag("settings_change_photo_button")) {
            // Adds a check mark while a picked photo is waiting. The caller owns pickedPhoto and
            // clears it after saving.
            Text(stringResource(R.string.settings_change_photo) + if (pickedPhoto.value != null) " ✓" else "")
        }
        DlTextField(status, { status = it }, stringResource(R.string.settings_custom_status_label), Modifier.testTag("settings_status_input"))
        // Each preset uses its localized text as both value and label, so the saved status is the
        // translated text. The clear chip's value is "", which empties the status. A preset chip
        // shows as selected only when the status equals its text exactly.
        TextChipRow(
            stringResource(R.string.settings_presence_quick_title),
            listOf(
                stringResource(R.string.settings_status_preset_focus) to stringResource(R.string.settings_status_preset_focus),
                stringResource(R.string.settings_status_preset_gaming) to stringResource(R.string.settings_status_preset_gaming),
                stringResource(R.string.settings_status_preset_meeting) to stringResource(R.string.settings_status_preset_meeting),
                "" to stringResource(R.string.settings_status_preset_clear)
            ),
            status, "settings_status_preset"
        ) { status = it }
        // Presence values are OnlineStatus entry names, so presence holds a name string and the
        // chip matching it is marked.
        TextChipRow(stringResource(R.string.settings_presence_label), OnlineStatus.entries.map { it.name to it.localizedLabel() }, presence, "settings_presence") { presence = it }
        DlPrimaryButton(
            stringResource(R.string.settings_save_profile),
            {
                // Focus is cleared before saving so that no text field keeps focus once the
                // profile is submitted.
                focusManager.clearFocus()
                // Copies the incoming profile with the six edited fields replaced. Every other
                // field, including the privacy flags, comes from profile as it was last passed in.
                onSave(profile.copy(displayName = name, username = handle, bio = bio, avatarColor = color, statusMessage = status, onlineStatus = presence))
            },
            modifier = Modifier.fillMaxWidth().testTag("settings_save_profile_button")
        )
    }
}

@Composable
private fun SettingsButton(label: Int, tag: String, onClick: () -> Unit) {
    // A full-width secondary button whose label is a string resource id; the tag is used as its
    // test tag.
    DlSecondaryButton(stringResource(label), onClick, modifier = Modifier.fillMaxWidth().testTag(tag))
}

/**
 * The label takes the remaining width through weight(1f), so the switch sits at the end of the
 * row. checked is fully controlled by the caller, so the switch shows the new state only after the
 * caller's source updates.
 */
@Composable
private fun SettingSwitch(label: Int, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(label), modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.testTag(tag))
    }
}

/**
 * Resolves the label and every option's string resource id to text, then delegates to TextChipRow.
 */
@Composable
private fun ChipRow(label: Int, options: List<Pair<String, Int>>, selected: String, tag: String, onSelect: (String) -> Unit) {
    TextChipRow(stringResource(label), options.map { it.first to stringResource(it.second) }, selected, tag, onSelect)
}

/** A labelled row of chips, one per (value, label); the chip whose value equals selected is marked. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TextChipRow(label: String, options: List<Pair<String, String>>, selected: String, tag: String, onSelect: (String) -> Unit) {
    // An empty label skips the heading entirely, which ProfileCard relies on for the avatar colour
    // row.
    if (label.isNotEmpty()) Text(label, style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each chip's test tag is tag, an underscore, then the value: for example
        // "settings_theme_DARK", or "settings_status_preset_" for the empty clear value. Tapping a
        // chip reports its value, not its label.
        options.forEach { (value, text) ->
            FilterChip(
                selected = value == selected,
                onClick = { onSelect(value) },
                label = { Text(text) },
                modifier = Modifier.testTag("${tag}_$value")
            )
        }
    }
}

/**
 * Links a phone number to the signed-in account, or changes it: the number gets an SMS code
 * (sendPhoneNumberOtp), and the typed code becomes the credential the view model links.
 */
@Composable
private fun PhoneLinkDialog(viewModel: DlChatViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var number by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // A null value means the dialog is in the number-entry stage, and any non-null value switches
    // it to code entry. It is passed as a MutableState to sendPhoneNumberOtp along with busy,
    // country, the opt-in, onDismiss and errorMsg.
    val verificationId = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // No control in this dialog changes the country. The number is normalized against it, and the
    // placeholder shows its dial code followed by its example local number.
    val country = remember { mutableStateOf<CountryDialCode>(PhoneNumberHelper.defaultCountry) }
    val whatsappOptIn = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // Wraps linkPhoneCredential in a function value so the same linking path can be handed to
    // sendPhoneNumberOtp and also used for a manually typed code below.
    val onVerifyCredential: (com.google.firebase.auth.PhoneAuthCredential, CountryDialCode, Boolean, (Boolean, String?) -> Unit) -> Unit =
        { credential, dial, optIn, onResult -> viewModel.linkPhoneCredential(context, credential, dial, optIn, onResult) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_link_phone_dialog_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Chooses the stage from verificationId: number field plus WhatsApp opt-in first,
                // code field afterwards.
                if (verificationId.value == null) {
                    Text(stringResource(R.string.settings_link_phone_dialog_hint), style = MaterialTheme.typography.bodySmall)
                    DlTextField(
                        number, { number = it }, stringResource(R.string.auth_phone_input_label), Modifier.testTag("settings_phone_input"),
                        placeholder = country.value.dialCode + " " + country.value.exampleLocal,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.settings_whatsapp_optin_label), modifier = Modifier.weight(1f))
                        Switch(checked = whatsappOptIn.value, onCheckedChange = { whatsappOptIn.value = it }, modifier = Modifier.testTag("settings_phone_whatsapp_optin"))
                    }
                } else {
                    // Shows the number normalized to E.164, or an empty string if normalization
                    // returns null.
                    Text(stringResource(R.string.auth_phone_verify_hint, PhoneNumberHelper.normalizeToE164(country.value, number).orEmpty()), style = MaterialTheme.typography.bodySmall)
                    // An edit is accepted only if the whole new text is at most six digits.
                    // Otherwise it is dropped entirely, so typing a letter or a seventh digit
                    // leaves the code unchanged.
                    DlTextField(
                        code, { if (it.length <= 6 && it.all(Char::isDigit)) code = it }, stringResource(R.string.auth_otp_code_label),
                        Modifier.testTag("settings_phone_code_input"), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                    )
                }
                // One error line is shared by both stages. Each confirm click clears it first.
                errorMsg.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("settings_phone_error")) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !busy.value,
                modifier = Modifier.testTag("settings_phone_confirm_button"),
                onClick = {
                    errorMsg.value = null
                    val id = verificationId.value
                    if (id == null) {
                        // Normalization returning null marks the number as invalid for the
                        // selected country.
                        val target = PhoneNumberHelper.normalizeToE164(country.value, number)
                        // Sending the code needs an Activity. A context without one leads to the
                        // same error message as an invalid number.
                        val activity: Activity? = context.findActivity()
                        if (target == null || activity == null) {
                            errorMsg.value = "Enter a valid phone number for ${country.value.name} (${country.value.dialCode})."
                        } else {
                            // Setting busy disables the confirm button while sendPhoneNumberOtp
                            // runs in the dialog's scope with the normalized target.
                            busy.value = true
                            scope.launch {
                                sendPhoneNumberOtp(activity, target, onVerifyCredential, verificationId, busy, country, whatsappOptIn, onDismiss, errorMsg)
                            }
                        }
                    } else if (code.length == 6) {
                        busy.value = true
                        // Builds a credential from the verification id and the typed code. The
                        // result callback clears busy, then closes the dialog on success or shows
                        // the returned error, which leaves no message when that error is null.
                        onVerifyCredential(PhoneAuthProvider.getCredential(id, code), country.value, whatsappOptIn.value) { success, error ->
                            busy.value = false
                            if (success) onDismiss() else errorMsg.value = error
                        }
                    }
                }
            ) {
                // The button label follows the stage: send code before a verification id exists,
                // verify afterwards.
                Text(stringResource(if (verificationId.value == null) R.string.auth_phone_send_otp_cta else R.string.auth_phone_verify_cta))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) } }
    )
}
