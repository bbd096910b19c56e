/*
 * Collects the app's theme colours, message typography and the reduced-motion and compact-density
 * flags into one immutable value. Every default comes from the dark palette constants, so
 * `DlTokens()` with no arguments is the dark set, and callers use `copy(...)` to change only some
 * fields.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The overlay ink variants default to `DlOverlayInk` at alpha 0.78, 0.14 and 0.16, not to the
 * `overlayInk` parameter, so a caller who overrides `overlayInk` must also pass those three.
 * `codeBorder` and `bubbleIncomingBorder` default to `hairline`'s colour but do not follow it when
 * it is overridden.
 */
data class DlTokens(
    val isDark: Boolean = true,
    val hairline: Color = DlOutlineDark,
    val surfaceSubtle: Color = DlSurfaceDark,
    val surfaceElevated: Color = DlSurfaceElevated,
    val surfaceCard: Color = DlSurfaceCard,
    val textPrimary: Color = DlTextPrimaryDark,
    val textSecondary: Color = DlTextSecondaryDark,
    val textTertiary: Color = DlTextTertiaryDark,
    val statusOnline: Color = DlEmerald,
    val statusAway: Color = DlAmber,
    val statusBusy: Color = DlCrimson,
    val badgeUnread: Color = DlCyan,
    val onBadgeUnread: Color = Color(0xFF070B12),
    val reducedMotion: Boolean = false,
    val compactDensity: Boolean = false,
    /** Legion brand colour. */
    val brandLegion: Color = DlLegionRed,
    val onBrandLegion: Color = DlLegionOnRed,
    val codeSurface: Color = DlCodeSurface,
    val codeHeaderSurface: Color = DlCodeHeaderSurface,
    val codeBorder: Color = DlOutlineDark,
    val codeSyntax: Color = DlCodeSyntaxText,
    val codeMutedInk: Color = DlCodeMutedInk,
    val overlayBackdrop: Color = DlOverlayBackdrop,
    val overlayBackdropMid: Color = DlOverlayBackdropMid,
    val overlayInk: Color = DlOverlayInk,
    val overlayInkMuted: Color = DlOverlayInk.copy(alpha = 0.78f),
    val overlaySurface: Color = DlOverlayInk.copy(alpha = 0.14f),
    val overlayBorder: Color = DlOverlayInk.copy(alpha = 0.16f),
    val overlayAccent: Color = DlCyan,
    val qrCanvas: Color = DlQrCanvasLight,
    /** Chat bubble colours. */
    val bubbleIncoming: Color = DlSurfaceElevated,
    val bubbleIncomingBorder: Color = DlOutlineDark,
    val replySurface: Color = DlSurfaceDark.copy(alpha = 0.85f),
    /** Message list typography. */
    val messagingType: DlMessagingTypography = DefaultMessagingTypography,
)
