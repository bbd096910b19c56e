/*
 * Defines the app's dark and light color tokens, plus helpers that turn stored accent hex strings
 * into Colors. parseHexColor converts a hex string and returns a fallback on any failure.
 * resolveAccessibleAccent builds on it: dark mode passes accents through, while light mode swaps
 * known swatch hexes for darker tokens or dims other bright colors. contrastInkFor picks a text
 * color from the background's luminance.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

// ── DESIGN TOKENS ────────────────────────────────────────────────────────────
// Dark: obsidian layers + accent. Light: white surfaces + darker accents.

// Dark — tinted near-black layers
val DlObsidianBg        = Color(0xFF090C11)  // app background dark
val DlSurfaceDark       = Color(0xFF0F141D)  // primary surface
val DlSurfaceElevated   = Color(0xFF161D2A)
val DlSurfaceCard       = Color(0xFF1D2636)
val DlOutlineDark       = Color(0xFF263145)  // hairlines
val DlTextPrimaryDark   = Color(0xFFF2F5FA)
val DlTextSecondaryDark = Color(0xFF94A3B8)
val DlTextTertiaryDark  = Color(0xFF64748B)

// Light — surfaces + gray hairlines
val DlLightBg           = Color(0xFFF5F7FA)
val DlLightSurface      = Color(0xFFFFFFFF)
val DlLightElevated     = Color(0xFFECF1F7)
val DlLightCard         = Color(0xFFE3EAF3)
val DlLightOutline      = Color(0xFFD5DFEC)
val DlTextPrimaryLight  = Color(0xFF0F172A)
val DlTextSecondaryLight = Color(0xFF475569)
val DlTextTertiaryLight = Color(0xFF64748B)

// Light accents
val DlLightPrimary      = Color(0xFF007791)
val DlLightSecondary    = Color(0xFF4F42B5)

// Shared accent tokens
val DlCyan              = Color(0xFF00E5FF)
val DlCyanContainer     = Color(0xFF062C36)
val DlIndigo            = Color(0xFF6C5CE7)
val DlIndigoContainer   = Color(0xFF241E4A)
val DlIndigoOnContainerDark = Color(0xFFDED9FF)  // pairs with DlIndigoContainer
val DlIndigoContainerLight = Color(0xFFEAE6FF)
val DlEmerald           = Color(0xFF12B886)
val DlEmeraldDark       = Color(0xFF058057)
val DlOnEmeraldDark     = Color(0xFF04140D)  // dark ink on emerald
val DlAmber             = Color(0xFFF59F00)
val DlAmberDark         = Color(0xFF9E6300)
val DlCrimson           = Color(0xFFFF4D6D)
val DlCrimsonDark       = Color(0xFFC92A46)

val DlErrorContainerDark = Color(0xFF471522)
val DlOnErrorContainerDark = Color(0xFFFFB3C0)
val DlErrorContainerLight = Color(0xFFFFE4E8)
val DlOnErrorContainerLight = Color(0xFF8C142B)

val DlLegionRed         = Color(0xFFB3312C)
val DlLegionOnRed       = Color(0xFFFFFFFF)

/** Full-screen overlay scrim colors. */
val DlOverlayBackdrop      = Color(0xFF070A10)
val DlOverlayBackdropMid   = Color(0xFF101827)
val DlOverlayInk           = Color(0xFFFFFFFF) // content drawn on dark scrim

/** Light canvas for QR codes. */
val DlQrCanvasLight        = Color(0xFFFFFFFF)

/** Code block colors. */
val DlCodeSurface          = Color(0xFF0A0E16)
val DlCodeHeaderSurface    = Color(0xFF121826)
val DlCodeBorderLight      = Color(0xFF283349)
val DlCodeSyntaxText       = Color(0xFF8BE9FD)
val DlCodeMutedInk         = Color(0xFF94A3B8)       // matches DlTextSecondaryDark

/** Accent swatches: display name to hex. */
val accentColorOptions: List<Pair<String, String>> = listOf(
    "Cyan"    to "#00E5FF",
    "Indigo"  to "#6C5CE7",
    "Emerald" to "#00D68F",
    "Crimson" to "#FF4D6D",
    "Amber"   to "#FFB800"
)

/** Parses #RRGGBB / #AARRGGBB accents; anything else yields [fallback]. */
fun parseHexColor(hex: String, fallback: Color = DlCyan): Color = try {
    // Only one leading # is removed. An empty or non-hex remainder makes toLong throw, and the
    // catch turns that into the fallback.
    val clean = hex.removePrefix("#")
    val v = clean.toLong(16)
    // Length decides the format. #00E5FF leaves six digits, so opaque alpha FF is ORed into the
    // top byte. Eight digits already carry alpha and are used as is, and any other length, such as
    // three, returns the fallback.
    when (clean.length) {
        6    -> Color(0xFF000000L or v)
        8    -> Color(v)
        else -> fallback
    }
} catch (e: Exception) { fallback }

/**
 * Maps swatch hex to a palette tuned for light surfaces (e.g. pure #00E5FF is low-contrast on white).
 * Unknown bright accents are darkened in light mode; dark mode uses the hex as parsed.
 */
fun resolveAccessibleAccent(hex: String, isDark: Boolean): Color {
    // Dark surfaces take the accent unchanged, and an unparseable hex becomes DlCyan.
    if (isDark) return parseHexColor(hex, DlCyan)

    // Uppercasing lets lowercase hex such as #00e5ff match the known swatches. The emerald and
    // amber branches also accept the DlEmerald and DlAmber hex values.
    return when (hex.uppercase()) {
        "#00E5FF" -> DlLightPrimary
        "#6C5CE7" -> DlLightSecondary
        "#00D68F", "#12B886" -> DlEmeraldDark
        "#FF4D6D" -> DlCrimsonDark
        "#FFB800", "#F59F00" -> DlAmberDark
        else      -> {
            // Unknown or unparseable hex goes through the luminance check below, with
            // DlLightPrimary as the fallback color.
            val c = parseHexColor(hex, DlLightPrimary)
            // Colors above 0.42 relative luminance have each channel scaled to 55 percent, with
            // alpha forced opaque. For example, white (luminance 1.0) becomes a gray of 0.55 per
            // channel, while darker colors pass unchanged.
            if (c.luminance() > 0.42f) Color(c.red * 0.55f, c.green * 0.55f, c.blue * 0.55f, 1f)
            else c
        }
    }
}

/** Dark ink on light backgrounds, white otherwise. */
fun contrastInkFor(background: Color): Color =
    if (background.luminance() > 0.38f) Color(0xFF070B12) else Color.White
