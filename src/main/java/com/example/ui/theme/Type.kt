/*
 * Builds text styles from four Latin font families and two Noto script families, picked by
 * language code and sized by a clamped scale factor. The two builders follow the same path: clamp
 * the scale, lowercase the language, pick headline, body and mono families, then multiply fixed sp
 * sizes and line heights by the scale. For Sinhala and Tamil, line heights are also multiplied by
 * a line multiplier. The top-level defaults at the end are built once at scale 1 for "en", so
 * other scales or languages need a fresh call to a builder.
 */
package com.example.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.R

/**
 * Every weight entry points at the same font resource, so a style's fontWeight selects among these
 * entries while the glyphs always come from that one file.
 */
val SpaceGroteskFontFamily = FontFamily(
    Font(R.font.space_grotesk, weight = FontWeight.Normal),
    Font(R.font.space_grotesk, weight = FontWeight.Medium),
    Font(R.font.space_grotesk, weight = FontWeight.SemiBold),
    Font(R.font.space_grotesk, weight = FontWeight.Bold),
)

val PlusJakartaSansFontFamily = FontFamily(
    Font(R.font.plus_jakarta_sans, weight = FontWeight.Normal),
    Font(R.font.plus_jakarta_sans, weight = FontWeight.Medium),
    Font(R.font.plus_jakarta_sans, weight = FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans, weight = FontWeight.Bold),
)

/**
 * Only Normal and Medium are registered, so a Bold request, such as the messaging badge in Latin
 * languages, is resolved by Compose's nearest-weight matching.
 */
val JetBrainsMonoFontFamily = FontFamily(
    Font(R.font.jetbrains_mono, weight = FontWeight.Normal),
    Font(R.font.jetbrains_mono, weight = FontWeight.Medium)
)

/**
 * For "si" this one family serves as the headline, body and mono font alike.
 */
val NotoSansSinhalaFontFamily = FontFamily(
    Font(R.font.noto_sans_sinhala, weight = FontWeight.Normal),
    Font(R.font.noto_sans_sinhala, weight = FontWeight.Medium),
    Font(R.font.noto_sans_sinhala, weight = FontWeight.SemiBold),
    Font(R.font.noto_sans_sinhala, weight = FontWeight.Bold),
)

val NotoSansTamilFontFamily = FontFamily(
    Font(R.font.noto_sans_tamil, weight = FontWeight.Normal),
    Font(R.font.noto_sans_tamil, weight = FontWeight.Medium),
    Font(R.font.noto_sans_tamil, weight = FontWeight.SemiBold),
    Font(R.font.noto_sans_tamil, weight = FontWeight.Bold),
)

/**
 * Returns a Material 3 Typography whose roles draw on headlineFont, bodyFont or monoFont, with
 * sizes scaled by s.
 */
fun createDlTypography(
    scale: Float = 1f,
    language: String = "en",
): Typography {
    // Out-of-range scales are clamped rather than rejected: 2f becomes 1.35f, giving bodyLarge 15
    // × 1.35 = 20.25sp, and 0.5f becomes 0.85f.
    val s = scale.coerceIn(0.85f, 1.35f)
    val scriptSet = setOf("si", "ta")
    // The code is lowercased first, so "SI" and "Ta" still match; any code outside the set, such
    // as "fr", gets the Latin families and Latin spacing.
    val isScriptLang = language.lowercase() in scriptSet
    val headlineFont = when (language.lowercase()) {
        "si" -> NotoSansSinhalaFontFamily
        "ta" -> NotoSansTamilFontFamily
        else -> SpaceGroteskFontFamily
    }
    val bodyFont = when (language.lowercase()) {
        "si" -> NotoSansSinhalaFontFamily
        "ta" -> NotoSansTamilFontFamily
        else -> PlusJakartaSansFontFamily
    }
    // In Sinhala and Tamil, labelSmall uses the script family, so it is not monospaced there.
    val monoFont = when (language.lowercase()) {
        "si" -> NotoSansSinhalaFontFamily
        "ta" -> NotoSansTamilFontFamily
        else -> JetBrainsMonoFontFamily
    }
    // The multiplier affects only line height, not font size: for "ta" at scale 1, bodyMedium
    // stays 14sp with a line height of 20 × 1.12 = 22.4sp.
    val lineMultiplier = if (isScriptLang) 1.12f else 1f
    // Tracking is a fixed sp value that is not multiplied by s, so negative tightening stays the
    // same at every scale and is dropped entirely for script languages.
    val headlineTracking = if (isScriptLang) 0.sp else (-0.3).sp
    val displayHeadlineTracking = if (isScriptLang) 0.sp else (-0.5).sp
    // Typography roles not passed here, such as displayLarge or headlineSmall, keep Material's
    // default styles and do not get the selected families or scaling.
    return Typography(
        displaySmall = TextStyle(
            fontFamily = headlineFont,
            fontWeight = FontWeight.Bold,
            fontSize = 28.sp * s,
            lineHeight = 34.sp * s * lineMultiplier,
            letterSpacing = displayHeadlineTracking
        ),
        headlineMedium = TextStyle(
            fontFamily = headlineFont,
            fontWeight = FontWeight.Bold,
            fontSize = 22.sp * s,
            lineHeight = 28.sp * s * lineMultiplier,
            letterSpacing = headlineTracking
        ),
        // Titles — Space Grotesk
        titleLarge = TextStyle(
            fontFamily = headlineFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 19.sp * s,
            lineHeight = 25.sp * s * lineMultiplier,
            letterSpacing = if (isScriptLang) 0.sp else (-0.2).sp
        ),
        titleMedium = TextStyle(
            fontFamily = headlineFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp * s,
            lineHeight = 22.sp * s * lineMultiplier
        ),
        titleSmall = TextStyle(
            fontFamily = headlineFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp * s,
            lineHeight = 20.sp * s * lineMultiplier
        ),
        // Body — Plus Jakarta Sans
        bodyLarge = TextStyle(
            fontFamily = bodyFont,
            fontWeight = FontWeight.Normal,
            fontSize = 15.sp * s,
            lineHeight = 22.sp * s * lineMultiplier
        ),
        bodyMedium = TextStyle(
            fontFamily = bodyFont,
            fontWeight = FontWeight.Normal,
            fontSize = 14.sp * s,
            lineHeight = 20.sp * s * lineMultiplier
        ),
        bodySmall = TextStyle(
            fontFamily = bodyFont,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp * s,
            lineHeight = 17.sp * s * lineMultiplier
        ),
        labelLarge = TextStyle(
            fontFamily = headlineFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp * s,
            lineHeight = 18.sp * s * lineMultiplier
        ),
        labelMedium = TextStyle(
            fontFamily = bodyFont,
            fontWeight = FontWeight.Medium,
            fontSize = 12.sp * s,
            lineHeight = 16.sp * s * lineMultiplier
        ),
        // Numeric / small labels — JetBrains Mono
        labelSmall = TextStyle(
            fontFamily = monoFont,
            fontWeight = FontWeight.Medium,
            fontSize = 11.sp * s,
            lineHeight = 14.sp * s * lineMultiplier
        )
    )
}

/**
 * Repeats the clamp and font selection of createDlTypography, so a change to language handling
 * must be made in both builders to keep them matching.
 */
fun createDlMessagingTypography(
    scale: Float = 1f,
    language: String = "en",
): DlMessagingTypography {
    // Uses the same 0.85–1.35 range as the Material builder, so both style sets scale together for
    // a given input.
    val s = scale.coerceIn(0.85f, 1.35f)
    val scriptSet = setOf("si", "ta")
    val isScriptLang = language.lowercase() in scriptSet
    val headlineFont = when (language.lowercase()) {
        "si" -> NotoSansSinhalaFontFamily
        "ta" -> NotoSansTamilFontFamily
        else -> SpaceGroteskFontFamily
    }
    val bodyFont = when (language.lowercase()) {
        "si" -> NotoSansSinhalaFontFamily
        "ta" -> NotoSansTamilFontFamily
        else -> PlusJakartaSansFontFamily
    }
    val monoFont = when (language.lowercase()) {
        "si" -> NotoSansSinhalaFontFamily
        "ta" -> NotoSansTamilFontFamily
        else -> JetBrainsMonoFontFamily
    }
    // Unlike the Material builder, no letter-spacing values are derived here, so every messaging
    // style keeps the default tracking.
    val lineMultiplier = if (isScriptLang) 1.12f else 1f
    // meta and badge ask for the OpenType "tnum" feature (tabular digits) only with Latin families
    // and pass null for script fonts. code always uses JetBrains Mono and skips lineMultiplier, so
    // it stays monospaced with the same line height in every language.
    return DlMessagingTypography(
        messageBody = TextStyle(
            fontFamily = bodyFont,
            fontWeight = FontWeight.Normal,
            fontSize = 15.sp * s,
            lineHeight = 21.sp * s * lineMultiplier
        ),
        messageSender = TextStyle(
            fontFamily = headlineFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp * s,
            lineHeight = 16.sp * s * lineMultiplier
        ),
        messageTimestamp = TextStyle(
            fontFamily = monoFont,
            fontWeight = FontWeight.Medium,
            fontSize = 11.sp * s,
            lineHeight = 14.sp * s * lineMultiplier,
            fontFeatureSettings = if (isScriptLang) null else "tnum"
        ),
        chatTitle = TextStyle(
            fontFamily = headlineFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 16.sp * s,
            lineHeight = 22.sp * s * lineMultiplier
        ),
        chatPreview = TextStyle(
            fontFamily = bodyFont,
            fontWeight = FontWeight.Normal,
            fontSize = 13.sp * s,
            lineHeight = 18.sp * s * lineMultiplier
        ),
        unreadCount = TextStyle(
            fontFamily = monoFont,
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp * s,
            lineHeight = 14.sp * s * lineMultiplier,
            fontFeatureSettings = if (isScriptLang) null else "tnum"
        ),
        sectionOverline = TextStyle(
            fontFamily = headlineFont,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp * s,
            lineHeight = 16.sp * s * lineMultiplier
        ),
        codeBlock = TextStyle(
            fontFamily = JetBrainsMonoFontFamily,
            fontWeight = FontWeight.Normal,
            fontSize = 12.sp * s,
            lineHeight = 17.sp * s
        )
    )
}

/**
 * Evaluated once at load with scale 1 and "en", so these defaults always use Space Grotesk, Plus
 * Jakarta Sans and JetBrains Mono with unscaled sizes.
 */
val Typography = createDlTypography()
val DefaultMessagingTypography = createDlMessagingTypography()
