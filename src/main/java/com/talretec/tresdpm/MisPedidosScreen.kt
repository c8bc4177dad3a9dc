/*
 * Shows the orders of the logged-in client as a scrollable list of cards. The list starts as null.
 * A LaunchedEffect asks PedidoRepo for the orders of the uid that ClienteRepo gives and stores
 * what its callback returns, and that change recomposes the screen from a spinner to the list.
 * Each Pedido is drawn by TarjetaPedido, which formats the date, the optional material and
 * measures, the totals and a strip of photos.
 */
package com.talretec.tresdpm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Pedidos del cliente logueado, del más nuevo al más viejo. */
@Composable
fun MisPedidosScreen() {
    // null means not loaded yet, which is kept apart from an empty list so the spinner and the
    // empty message never show together.
    var pedidos by remember { mutableStateOf<List<Pedido>?>(null) }

    LaunchedEffect(Unit) {
        // With no uid the effect returns early and pedidos stays null, so the spinner keeps
        // showing.
        val uid = ClienteRepo.uid() ?: return@LaunchedEffect
        // Each value the callback delivers replaces the whole list.
        PedidoRepo.cargarMisPedidos(uid) { pedidos = it }
    }

    FondoTech {
        // Copied into a local val so it can be smart-cast to non-null; a delegated var cannot be.
        val lista = pedidos
        if (lista == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Cyan)
            }
            // Leaves the FondoTech content lambda, so nothing below is composed while loading.
            return@FondoTech
        }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("Mis pedidos", color = Blanco, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp))
            if (lista.isEmpty()) {
                Text("Todavía no hiciste pedidos.", color = GrisTexto, fontSize = 14.sp)
            }
            lista.forEach { TarjetaPedido(it) }
            // Espacio para la barra inferior
            Spacer(Modifier.size(110.dp))
        }
    }
}

@Composable
private fun TarjetaPedido(p: Pedido) {
    // The date uses the device's default locale and time zone, so one creadoMillis value can show
    // as different days on devices in different zones.
    val fecha = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(p.creadoMillis))
    Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(p.productoNombre, color = Blanco, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f))
            Text(nombreEstado(p.estado), color = Cyan, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        Text("$fecha · Cantidad: ${p.cantidad}", color = GrisTexto, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp))
        if (p.material.isNotBlank()) Text("Material: ${p.material}", color = GrisTexto, fontSize = 13.sp)
        // Measures appear only when both sides are positive; a zero in either one hides the line.
        if (p.ancho > 0 && p.alto > 0) {
            // Drops a trailing .0 so whole numbers print bare: 12.0 gives "12", while 12.5 stays
            // "12.5".
            val medida = { n: Double -> n.toString().removeSuffix(".0") }
            Text("Medidas: ${medida(p.ancho)} x ${medida(p.alto)} ${p.medidaUnidad}", color = GrisTexto, fontSize = 13.sp)
        }
        Text("Total: ${formatoPesos(p.total)} · Seña: ${formatoPesos(p.sena)}", color = Blanco, fontSize = 14.sp,
            fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 6.dp))
        if (p.fotosUrls.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(top = 10.dp)) {
                items(p.fotosUrls) { url ->
                    AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop,
                        modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)))
                }
            }
        }
    }
}
