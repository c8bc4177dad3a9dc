package com.talretec.tresdpm

import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.google.firebase.functions.FirebaseFunctions

// ─── Botón de opción de pago ──────────────────────
// Activo: fondo cyan sin borde; inactivo: fondo transparente con borde gris.
@Composable
private fun OpcionPago(
    texto: String,
    activo: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val forma = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .clip(forma)
            .background(if (activo) cyan else Color.Transparent)
            .border(
                width = if (activo) 0.dp else 1.dp,
                color = if (activo) Color.Transparent else grisTexto.copy(alpha = 0.4f),
                shape = forma
            )
            .bounceClick(onClick)
            .padding(horizontal = 0.dp, vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            texto,
            color = if (activo) blanco else grisTexto,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Pide a la Cloud Function "crearPreferenciaPago" el link de pago del pedido y
// abre el checkout de Mercado Pago con ACTION_VIEW.
// Si la llamada falla o no devuelve link, se llama a onError.
private fun iniciarPagoMP(
    context: Context,
    pedidoId: String,
    titulo: String,
    monto: Double,
    onListo: () -> Unit,
    onError: () -> Unit
) {
    FirebaseFunctions.getInstance("southamerica-east1")
        .getHttpsCallable("crearPreferenciaPago")
        .call(hashMapOf("pedidoId" to pedidoId, "titulo" to titulo, "monto" to monto))
        .addOnSuccessListener { res ->
            val initPoint = (res.data as? Map<*, *>)?.get("init_point") as? String
            if (initPoint.isNullOrBlank()) onError()
            else {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(initPoint)))
                onListo()
            }
        }
        .addOnFailureListener { onError() }
}
