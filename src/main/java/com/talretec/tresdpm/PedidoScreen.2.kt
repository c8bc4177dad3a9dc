package com.talretec.tresdpm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Two selectable chip composables that share one look, a rounded box with a border
// and a bounce click, and differ in size and in how their background is tinted.

@Composable
private fun ChipUnidad(label: String, activo: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (activo) cyan else Color.White.copy(alpha = 0.06f))
            .border(1.dp, if (activo) cyan else grisTexto.copy(alpha = 0.4f), RoundedCornerShape(20.dp))
            .bounceClick(onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = if (activo) blanco else grisTexto,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun ChipSiNo(label: String, activo: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (activo) cyan.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.05f))
            .border(1.dp, if (activo) cyan else grisTexto.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .bounceClick(onClick)
            .padding(horizontal = 24.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = if (activo) cyan else grisTexto,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
