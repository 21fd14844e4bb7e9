/*
 * Builds the app's Material 3 theme. ModusTheme picks the light or dark colour scheme for the
 * chosen pallet and the matching tints for the city images, then provides both to the content
 * together with a default content colour. The tints travel through LocalLoginViewColors, whose
 * default is the light set, so a view read outside ModusTheme still gets the light tints.
 */
package com.welvavex.kmp.compose.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The colour pallets that ModusTheme knows. */
enum class ColorPallet { MODUS }

/** Tints of the login and loading views' city images. */
data class LoginViewColors(val cityBackImageTintColor: Color, val cityFrontImageTintColor: Color)

private val modusLightLoginViewColors = LoginViewColors(Color(0xFF7FB2D6), Color(0xFFB8D6EB))
private val modusDarkLoginViewColors = LoginViewColors(Color(0xFF2C5477), Color(0xFF4C7CA6))

/**
 * Static local: a change of the provided tints recomposes all content under the provider. Here
 * that happens only when the dark setting changes.
 */
val LocalLoginViewColors = staticCompositionLocalOf { modusLightLoginViewColors }

private val modusLight = lightColorScheme(
    primary = Color(0xFF0063A3), onPrimary = Color.White,
    secondary = Color(0xFF019AEB), onSecondary = Color.White,
    background = Color(0xFFF1F1F6), onBackground = Color(0xFF252A2E),
    surface = Color.White, onSurface = Color(0xFF252A2E),
)

private val modusDark = darkColorScheme(
    primary = Color(0xFF0D3A5C), onPrimary = Color.White,
    secondary = Color(0xFF4AB3F0), onSecondary = Color(0xFF0B1F2E),
    background = Color(0xFF171C1F), onBackground = Color(0xFFE0E1E9),
    surface = Color(0xFF252A2E), onSurface = Color(0xFFE0E1E9),
)

/**
 * Material 3 theme in the pallet's light or dark scheme. Content is drawn in onPrimary, as the
 * app's windows lay it on the primary colour.
 */
@Composable
fun ModusTheme(isDarkTheme: Boolean, colorPallet: ColorPallet, content: @Composable () -> Unit) {
    // An exhaustive when over the enum, so a pallet added to ColorPallet does not compile until it
    // is given a scheme here.
    val colorScheme = when (colorPallet) {
        ColorPallet.MODUS -> if (isDarkTheme) modusDark else modusLight
    }
    val loginViewColors = if (isDarkTheme) modusDarkLoginViewColors else modusLightLoginViewColors
    MaterialTheme(colorScheme = colorScheme) {
        // Setting LocalContentColor to onPrimary makes plain Text under the theme use onPrimary,
        // unless a component such as Surface sets its own colour.
        CompositionLocalProvider(
            LocalLoginViewColors provides loginViewColors,
            LocalContentColor provides colorScheme.onPrimary,
            content = content,
        )
    }
}
