package com.talretec.tresdpm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Aspecto de tarjeta cristalina: recorte a la forma, relleno y borde blancos tenues. */
fun Modifier.glass(shape: Shape): Modifier =
    this.clip(shape)
        .background(Color.White.copy(alpha = 0.08f), shape)
        .border(1.dp, Color.White.copy(alpha = 0.15f), shape)
