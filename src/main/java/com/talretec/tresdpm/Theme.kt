package com.talretec.tresdpm

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

private val EsquemaColores = darkColorScheme(
    primary = cyan,
    onPrimary = blanco,
    secondary = rojo,
    background = navy,
    onBackground = blanco,
    surface = navyDark,
    onSurface = blanco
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
