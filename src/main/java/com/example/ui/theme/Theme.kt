/*
 * Builds the chat Material 3 theme from user settings. DlChatTheme turns the mode string into a
 * dark flag and derives an accent and a foreground colour for content on it. It then fills a
 * Material colour scheme and a DlTokens instance from the same palette, taking the dark or light
 * branch for each. The tokens are provided through LocalDlTokens, and MaterialTheme receives the
 * scheme, DlShapes and localized typography, so content can read either source.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Static local: providing a new DlTokens recomposes the whole subtree instead of tracking
 * individual reads. Outside DlChatTheme, readers get DlTokens() with its defaults.
 */
val LocalDlTokens = staticCompositionLocalOf { DlTokens() }

/**
 * Maps Material shape slots onto DlRadius values, with medium using the pill input radius; shared
 * by dark and light modes.
 */
val DlShapes = Shapes(
    small = RoundedCornerShape(DlRadius.sm),
    medium = RoundedCornerShape(DlRadius.pillInput),
    large = RoundedCornerShape(DlRadius.xl),
    extraLarge = RoundedCornerShape(DlRadius.xxl)
)

/**
 * Chat theme entry point.
 *
 * [themeMode]: "DARK" | "LIGHT" | "SYSTEM"
 *
 * Default accent is #00E5FF.
 */
@Composable
fun DlChatTheme(
    themeMode: String = "DARK",
    accentColorHex: String = "#00E5FF",
    fontScale: Float = 1.0f,
    compactDensity: Boolean = false,
    reducedMotion: Boolean = false,
    appLanguage: String = "en",
    content: @Composable () -> Unit,
) {
    // The match is exact and case-sensitive: only "LIGHT" gives light and "SYSTEM" follows the
    // device setting; any other string, lowercase "light" included, gives dark.
    val dark = when (themeMode) {
        "LIGHT" -> false
        "SYSTEM" -> isSystemInDarkTheme()
        else -> true
    }
    // Feeds both Material primary and the brandCyan token, so the two sources stay in step; it
    // depends on the dark flag as well as the accent string.
    val accessibleAccent = resolveAccessibleAccent(accentColorHex, dark)
    // Used as onPrimary and as the onAccent token; it is derived from the resolved accent, not the
    // raw string.
    val contrastInk = contrastInkFor(accessibleAccent)
    // Goes into the tokens only; Material gets a separate set from createDlTypography, built from
    // the same fontScale and locale.
    val appTypography = createDlMessagingTypography(fontScale, appLanguage)

    // The primary container is the accent at 16% alpha in dark and 12% in light, while
    // onPrimaryContainer is the full accent.
    val colorScheme =
        if (dark) {
            darkColorScheme(
                primary = accessibleAccent,
                onPrimary = contrastInk,
                primaryContainer = accessibleAccent.copy(alpha = 0.16f),
                onPrimaryContainer = accessibleAccent,
                secondary = DlIndigo,
                onSecondary = DlOverlayInk,
                secondaryContainer = DlIndigoContainer,
                onSecondaryContainer = DlIndigoOnContainerDark,
                tertiary = DlEmerald,
                onTertiary = DlOnEmeraldDark,
                background = DlObsidianBg,
                onBackground = DlTextPrimaryDark,
                surface = DlSurfaceDark,
                onSurface = DlTextPrimaryDark,
                surfaceVariant = DlSurfaceElevated,
                onSurfaceVariant = DlTextSecondaryDark,
                surfaceContainerHigh = DlSurfaceCard,
                error = DlCrimson,
                onError = DlOverlayInk,
                errorContainer = DlErrorContainerDark,
                onErrorContainer = DlOnErrorContainerDark,
                outline = DlOutlineDark,
                outlineVariant = DlOutlineDark.copy(alpha = 0.72f),
            )
        } else {
            // Here one colour serves both outline and outlineVariant, and both secondary and
            // onSecondaryContainer, where the dark scheme uses separate values.
            lightColorScheme(
                primary = accessibleAccent,
                onPrimary = contrastInk,
                primaryContainer = accessibleAccent.copy(alpha = 0.12f),
                onPrimaryContainer = accessibleAccent,
                secondary = DlLightSecondary,
                onSecondary = DlOverlayInk,
                secondaryContainer = DlIndigoContainerLight,
                onSecondaryContainer = DlLightSecondary,
                tertiary = DlEmeraldDark,
                onTertiary = DlOverlayInk,
                background = DlLightBg,
                onBackground = DlTextPrimaryLight,
                surface = DlLightSurface,
                onSurface = DlTextPrimaryLight,
                surfaceVariant = DlLightElevated,
                onSurfaceVariant = DlTextSecondaryLight,
                surfaceContainerHigh = DlLightCard,
                error = DlCrimsonDark,
                onError = DlOverlayInk,
                errorContainer = DlErrorContainerLight,
                onErrorContainer = DlOnErrorContainerLight,
                outline = DlLightOutline,
                outlineVariant = DlLightOutline,
            )
        }

    // Tokens mirror the scheme's surfaces: canvas is surface, surface is surfaceVariant, elevated
    // is surfaceContainerHigh. Accent, onAccent, accessibility flags and typography are identical
    // in both branches.
    val dlTokens =
        if (dark) {
            // Code, overlay, top bar and QR colours match the light branch except codeBorder,
            // qrCodeSurfaceRaised and qrCodeOutline. overlayInk yields tints at 78%, 14% and 16%
            // alpha, and chromeSurface is the canvas at 85% alpha.
            DlTokens(
                isDark = true,
                hairline = DlOutlineDark,
                surfaceSubtle = DlSurfaceDark,
                surfaceElevated = DlSurfaceElevated,
                surfaceCard = DlSurfaceCard,
                textPrimary = DlTextPrimaryDark,
                textSecondary = DlTextSecondaryDark,
                textTertiary = DlTextTertiaryDark,
                statusOnline = DlEmerald,
                statusAway = DlAmber,
                statusBusy = DlCrimson,
                badgeUnread = accessibleAccent,
                onBadgeUnread = contrastInk,
                compactDensity = compactDensity,
                reducedMotion = reducedMotion,
                brandLegion = DlLegionRed,
                onBrandLegion = DlLegionOnRed,
                codeSurface = DlCodeSurface,
                codeHeaderSurface = DlCodeHeaderSurface,
                codeBorder = DlOutlineDark,
                codeSyntax = DlCodeSyntaxText,
                codeMutedInk = DlCodeMutedInk,
                overlayBackdrop = DlOverlayBackdrop,
                overlayBackdropMid = DlOverlayBackdropMid,
                overlayInk = DlOverlayInk,
                overlayInkMuted = DlOverlayInk.copy(alpha = 0.78f),
                overlaySurface = DlOverlayInk.copy(alpha = 0.14f),
                overlayBorder = DlOverlayInk.copy(alpha = 0.16f),
                overlayAccent = DlCyan,
                qrCanvas = DlQrCanvasLight,
                bubbleIncoming = DlSurfaceElevated,
                bubbleIncomingBorder = DlOutlineDark,
                replySurface = DlSurfaceDark.copy(alpha = 0.85f),
                messagingType = appTypography,
            )
        } else {
            // Status colours use the DlEmeraldDark, DlAmberDark and DlCrimsonDark variants, and
            // chromeSurface is the canvas at 92% alpha.
            DlTokens(
                isDark = false,
                hairline = DlLightOutline,
                surfaceSubtle = DlLightSurface,
                surfaceElevated = DlLightElevated,
                surfaceCard = DlLightCard,
                textPrimary = DlTextPrimaryLight,
                textSecondary = DlTextSecondaryLight,
                textTertiary = DlTextTertiaryLight,
                statusOnline = DlEmeraldDark,
                statusAway = DlAmberDark,
                statusBusy = DlCrimsonDark,
                badgeUnread = accessibleAccent,
                onBadgeUnread = contrastInk,
                compactDensity = compactDensity,
                reducedMotion = reducedMotion,
                brandLegion = DlLegionRed,
                onBrandLegion = DlLegionOnRed,
                codeSurface = DlCodeSurface,
                codeHeaderSurface = DlCodeHeaderSurface,
                codeBorder = DlCodeBorderLight,
                codeSyntax = DlCodeSyntaxText,
                codeMutedInk = DlCodeMutedInk,
                overlayBackdrop = DlOverlayBackdrop,
                overlayBackdropMid = DlOverlayBackdropMid,
                overlayInk = DlOverlayInk,
                overlayInkMuted = DlOverlayInk.copy(alpha = 0.78f),
                overlaySurface = DlOverlayInk.copy(alpha = 0.14f),
                overlayBorder = DlOverlayInk.copy(alpha = 0.16f),
                overlayAccent = DlCyan,
                qrCanvas = DlQrCanvasLight,
                bubbleIncoming = DlLightElevated,
                bubbleIncomingBorder = DlLightOutline,
                replySurface = DlLightSurface.copy(alpha = 0.92f),
                messagingType = appTypography,
            )
        }

    // MaterialTheme and content run inside the provider, so DlTheme.tokens returns these values
    // rather than the defaults.
    CompositionLocalProvider(LocalDlTokens provides dlTokens) {
        // Becomes MaterialTheme.typography, while messaging text styles come from the tokens
        // instead.
        val localizedTypography = createDlTypography(fontScale, appLanguage)
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = DlShapes,
            typography = localizedTypography,
            content = content,
        )
    }
}
