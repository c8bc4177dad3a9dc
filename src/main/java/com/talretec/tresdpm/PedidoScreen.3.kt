package com.talretec.tresdpm

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceIn

@Composable
private fun PaletaColores(seleccion: String, onSelect: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(PALETA) { hex -> paletaItem(hex, seleccion, onSelect) }
    }
}

@Composable
private fun FilaResumen(label: String, valor: String, grande: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = GrisTexto, fontSize = if (grande) 15.sp else 14.sp)
        Text(
            valor,
            color = if (grande) Cyan else Blanco,
            fontSize = if (grande) 20.sp else 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

private class Chispa(val x: Float, val vel: Float, val r: Float, val fase: Float, val drift: Float)

/** Llamas animadas con Canvas: partículas subiendo + glow abajo. */
@Composable
private fun ChispasFuego(rojo: Boolean, modifier: Modifier = Modifier) {
    val particulas = remember {
        List(46) {
            Chispa(
                x = Random.nextFloat(),
                vel = 0.35f + Random.nextFloat() * 0.9f,
                r = 1.4f + Random.nextFloat() * 2.6f,
                fase = Random.nextFloat(),
                drift = (Random.nextFloat() - 0.5f) * 0.05f
            )
        }
    }
    val trans = rememberInfiniteTransition(label = "fuego")
    val t by trans.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "t"
    )
    val naranja = if (rojo) Color(0xFFE30613) else Color(0xFFFF7A00)
    val naranjaClaro = if (rojo) Color(0xFFFF5A4D) else Color(0xFFFFC24D)
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        // Glow de llama abajo (gradiente que se desvanece hacia arriba)
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color.Transparent,
                0.72f to naranja.copy(alpha = 0.05f),
                1f to naranja.copy(alpha = 0.20f),
                startY = 0f, endY = h
            )
        )
        drawRect(
            brush = Brush.horizontalGradient(
                0f to naranja.copy(alpha = 0.10f),
                0.12f to Color.Transparent,
                0.88f to Color.Transparent,
                1f to naranja.copy(alpha = 0.10f),
                startX = 0f, endX = w
            )
        )
        // Partículas subiendo
        particulas.forEach { p ->
            val prog = (t * p.vel + p.fase) % 1f
            val y = h - prog * h
            val xx = (p.x + p.drift * prog + 0.015f * sin((prog + p.fase) * 6.2831f)) * w
            val a = (1f - prog).coerceIn(0f, 1f) * 0.9f
            drawCircle(naranjaClaro.copy(alpha = 0.30f * a), radius = 3.2f * p.r, center = Offset(xx, y))
            drawCircle(naranjaClaro.copy(alpha = a), radius = p.r, center = Offset(xx, y))
        }
    }
}
