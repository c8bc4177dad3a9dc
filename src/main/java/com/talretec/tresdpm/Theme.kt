/*
 * Supplies a Material 3 theme that always applies one fixed dark color scheme to the composable
 * content passed in.
 */
package com.talretec.tresdpm

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Color roles not set here keep the defaults from darkColorScheme; text on primary, background and
 * surface all uses Blanco.
 */
private val EsquemaColores = darkColorScheme(
    primary = Cyan,
    onPrimary = Blanco,
    secondary = Rojo,
    background = Navy,
    onBackground = Blanco,
    surface = NavyDark,
    onSurface = Blanco
)

@Composable
fun TresDPMTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = EsquemaColores,
        content = content
    )
}
