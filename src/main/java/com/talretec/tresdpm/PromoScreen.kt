/*
 * Shows one promo loaded by id. While loading it shows a spinner; if the load yields null it shows
 * a notice with a back button. Otherwise it shows the video or image, a text card and at most one
 * action button. The action is chosen in the order product, section, link. A product is looked up
 * only when tapped, and it is forwarded only if found.
 */
package com.talretec.tresdpm

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage

/** Promo abierta desde una notificación push: su imagen o video, textos y su acción. */
@Composable
fun PromoScreen(
    promoId: String,
    onVolver: () -> Unit,
    onIrSeccion: (String) -> Unit,
    onProducto: (Producto) -> Unit
) {
    // Read in composition for the link button's abrirEnlace call.
    val context = LocalContext.current
    // Starts true, so the first frame shows the spinner rather than the "not available" notice.
    var cargando by remember { mutableStateOf(true) }
    var promo by remember { mutableStateOf<Promo?>(null) }

    // Keyed on promoId. A new id turns the spinner back on and reloads, and the callback sets the
    // promo and clears the spinner together.
    LaunchedEffect(promoId) {
        cargando = true
        CatalogoRepo.cargarPromo(promoId) { promo = it; cargando = false }
    }

    FondoTech {
        if (cargando) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Cyan)
            }
            return@FondoTech
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            IconButton(onClick = onVolver, modifier = Modifier.glass(RoundedCornerShape(50))) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Blanco)
            }
            Spacer(Modifier.height(12.dp))
            val p = promo
            // A null result, for example an unknown id, shows the notice. return@Column skips the
            // rest of the column.
            if (p == null) {
                Text("Esta promo ya no está disponible.", color = Blanco, fontSize = 16.sp)
                Spacer(Modifier.height(14.dp))
                BotonPromo("Volver", onVolver)
                return@Column
            }
            // Medio: video o imagen
            if (p.mediaTipo == "video" && !p.videoUrl.isNullOrBlank()) {
                // The factory runs once, when the view is created. The URI is set and playback
                // started then; recomposition does not update them.
                AndroidView(
                    factory = { ctx -> VideoView(ctx).apply { setVideoURI(Uri.parse(p.videoUrl)); start() } },
                    modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(20.dp))
                )
            } else if (p.imagenUrl != null) {
                AsyncImage(model = p.imagenUrl, contentDescription = p.titulo, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(20.dp)))
            }
            Spacer(Modifier.height(14.dp))
            Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
                if (p.mostrarLogo) {
                    Image(painter = painterResource(R.drawable.logo), contentDescription = null,
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)))
                    Spacer(Modifier.height(10.dp))
                }
                Text(p.titulo, color = Blanco, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                if (p.descripcion.isNotBlank())
                    Text(p.descripcion, color = GrisTexto, fontSize = 14.sp, modifier = Modifier.padding(top = 6.dp))
            }
            Spacer(Modifier.height(18.dp))
            // Acción de la promo: producto, sección o link.
            when {
                // Here only null is checked, so any non-null productoId selects this button, even
                // a blank one.
                p.productoId != null -> BotonPromo("Ver producto") {
                    // If the lookup yields null, tapping leaves the screen as it is.
                    CatalogoRepo.cargarProducto(p.productoId) { prod -> if (prod != null) onProducto(prod) }
                }
                // Navigation to the section is handed to the caller.
                p.seccion.isNotBlank() -> BotonPromo("Ver sección") { onIrSeccion(p.seccion) }
                p.link.isNotBlank() -> BotonPromo("Abrir enlace") { abrirEnlace(context, p.link) }
            }
        }
    }
}

/**
 * Full-width 52 dp glass button with centered cyan text. The whole box is the click target.
 */
@Composable
private fun BotonPromo(texto: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(14.dp))
            .glass(RoundedCornerShape(14.dp)).bounceClick(onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(texto, color = Cyan, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}
