/*
 * Supplies a click modifier that scales its element down while pressed and springs it back, with
 * one interaction source feeding both the press state and the click handler.
 */
package com.talretec.tresdpm

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale

/**
 * Efecto “rebote” al tocar un elemento: se encoge un poco al presionar y
 * vuelve con un rebote amortiguado (como un botón físico).
 */
fun Modifier.bounceClick(onClick: () -> Unit): Modifier = composed {
    // This is remembered inside composed, so each element that uses the modifier keeps its own
    // source across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val presionado by interaction.collectIsPressedAsState()
    val escala by animateFloatAsState(
        targetValue = if (presionado) 0.93f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "bounce"
    )
    // Passing the same source to clickable lets its presses drive presionado, and indication =
    // null drops the default ripple so only the scale change shows.
    this
        .scale(escala)
        .clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
