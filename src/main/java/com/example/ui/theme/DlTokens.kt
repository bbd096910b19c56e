/*
 * Collects the app's theme colours, message typography and the reduced-motion and compact-density
 * flags into one immutable value. Every default comes from the dark palette constants, so
 * `DlTokens()` with no arguments is the dark set, and callers use `copy(...)` to change only some
 * fields.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The overlay ink variants default to `dlOverlayInk` at alpha 0.78, 0.14 and 0.16, not to the
 * `overlayInk` parameter, so a caller who overrides `overlayInk` must also pass those three.
 * `codeBorder` and `bubbleIncomingBorder` default to `hairline`'s colour but do not follow it when
 * it is overridden.
 */
data class DlTokens(
    val isDark: Boolean = true,
    val hairline: Color = dlOutlineDark,
    val surfaceSubtle: Color = dlSurfaceDark,
    val surfaceElevated: Color = dlSurfaceElevated,
    val surfaceCard: Color = dlSurfaceCard,
    val textPrimary: Color = dlTextPrimaryDark,
    val textSecondary: Color = dlTextSecondaryDark,
    val textTertiary: Color = dlTextTertiaryDark,
    val statusOnline: Color = dlEmerald,
    val statusAway: Color = dlAmber,
    val statusBusy: Color = dlCrimson,
    val badgeUnread: Color = dlCyan,
    val onBadgeUnread: Color = Color(0xFF070B12),
    val reducedMotion: Boolean = false,
    val compactDensity: Boolean = false,
    /** Legion brand colour. */
    val brandLegion: Color = dlLegionRed,
    val onBrandLegion: Color = dlLegionOnRed,
    val codeSurface: Color = dlCodeSurface,
    val codeHeaderSurface: Color = dlCodeHeaderSurface,
    val codeBorder: Color = dlOutlineDark,
    val codeSyntax: Color = dlCodeSyntaxText,
    val codeMutedInk: Color = dlCodeMutedInk,
    val overlayBackdrop: Color = dlOverlayBackdrop,
    val overlayBackdropMid: Color = dlOverlayBackdropMid,
    val overlayInk: Color = dlOverlayInk,
    val overlayInkMuted: Color = dlOverlayInk.copy(alpha = 0.78f),
    val overlaySurface: Color = dlOverlayInk.copy(alpha = 0.14f),
    val overlayBorder: Color = dlOverlayInk.copy(alpha = 0.16f),
    val overlayAccent: Color = dlCyan,
    val qrCanvas: Color = dlQrCanvasLight,
    /** Chat bubble colours. */
    val bubbleIncoming: Color = dlSurfaceElevated,
    val bubbleIncomingBorder: Color = dlOutlineDark,
    val replySurface: Color = dlSurfaceDark.copy(alpha = 0.85f),
    /** Message list typography. */
    val messagingType: DlMessagingTypography = defaultMessagingTypography,
)
