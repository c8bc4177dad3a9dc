/*
 * Builds the order form for one product: the user picks material, size and quantity, answers
 * detail fields, attaches images, sets a delivery address and chooses how to pay the deposit,
 * while total and deposit are recomputed from that state on every recomposition. On entry, a
 * one-time effect loads the deposit rule from ConfigRepo and the customer's saved name, phone and
 * shop address from ClienteRepo. Submitting checks the numbers, then hands a map of order fields
 * plus the picked image URIs to PedidoRepo. Only after a successful save, and only if Mercado Pago
 * was chosen and an order id came back, does iniciarPagoMP ask a callable Cloud Function for a
 * checkout link and open it. The enviando flag blocks the button from the accepted tap until a
 * completion callback clears it; the small private composables below draw chips, the palette,
 * summary rows, payment options and the sparks shown behind promoted products.
 */
package com.talretec.tresdpm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.firebase.Timestamp
import com.google.firebase.functions.FirebaseFunctions
import kotlin.math.sin
import kotlin.random.Random

/**
 * Yellow that marks promotions: the offer banner background, the border of the title card and the
 * discounted price.
 */
private val Amarillo = Color(0xFFFFD400)

/** Pantalla para armar y enviar el pedido de un producto. */
@Composable
fun PedidoScreen(
    producto: Producto,
    onVolver: () -> Unit,
    onPedidoCreado: () -> Unit
) {
    // Captured during composition so the submit handler and the payment callbacks can show toasts
    // and start the checkout activity.
    val context = LocalContext.current
    // Estado del formulario
    var materialSel by remember { mutableStateOf(producto.materiales.firstOrNull()) }
    // Width and height are kept as raw text so partial input such as "1," stays editable; they are
    // parsed into numbers further down on each recomposition.
    var anchoText by remember { mutableStateOf("") }
    var altoText by remember { mutableStateOf("") }
    // Starts from the product's own unit when it has one, else "cm"; the chips below only switch
    // between "cm" and "m", and any value other than exactly "cm" gets an area factor of 1.
    var unidad by remember { mutableStateOf(if (producto.medidaUnidad.isBlank()) "cm" else producto.medidaUnidad) }
    // Quantity text starts at "1"; the field strips non-digits as typed and parsing later lifts
    // anything below 1 to 1.
    var cantidadText by remember { mutableStateOf("1") }
    // Holds every detail answer keyed by field name, including the derived "bordes" and
    // "colorBorde" entries; a copy of it is sent as the order's "datos" map.
    val camposValores = remember { mutableStateMapOf<String, String>() }
    // Picked image URIs, replaced as a whole by each non-empty pick and passed as a copy to
    // PedidoRepo on submit.
    val fotos = remember { mutableStateListOf<Uri>() }
    // Three states: null means the question is unanswered, so neither chip is highlighted and no
    // "bordes" entry exists yet.
    var llevaBordes by remember { mutableStateOf<Boolean?>(null) }
    // Seña: se carga de la configuración al entrar.
    var senaTipo by remember { mutableStateOf("porcentaje") }
    // Defaults used until ConfigRepo's callback replaces them, so the deposit shown before loading
    // is computed from these values.
    var senaValor by remember { mutableStateOf(0.0) }
    // Datos del cliente, precargados desde su perfil.
    var clienteNombre by remember { mutableStateOf(ClienteRepo.usuarioActual()?.displayName ?: "") }
    var clienteTel by remember { mutableStateOf("") }
    // Saved shop address; it only seeds the delivery field and feeds the "use my shop address"
    // shortcut, and is not itself put in the order.
    var direccionLocal by remember { mutableStateOf("") }
    // Lugar donde el cliente quiere recibir el pedido (editable).
    var direccionEntrega by remember { mutableStateOf("") }
    // Cómo paga la seña: efectivo (se coordina con la gráfica) o Mercado Pago.
    var formaPago by remember { mutableStateOf("efectivo") }
    // True from the moment a valid submission starts until a completion callback runs; it dims the
    // button, swaps in a spinner and makes further taps return early.
    var enviando by remember { mutableStateOf(false) }
    // System photo picker limited to five images; cancelling yields an empty list, which leaves
    // the current selection untouched instead of clearing it.
    val selectorFotos = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxItems = 5)
    ) { uris -> if (uris.isNotEmpty()) { fotos.clear(); fotos.addAll(uris) } }

    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition; results arrive through callbacks that write into the state above and trigger
    // a redraw.
    LaunchedEffect(Unit) {
        ConfigRepo.cargarSena { tipo, valor -> senaTipo = tipo; senaValor = valor }
        // Without a signed-in uid the profile is not loaded and the fields keep their defaults;
        // the same missing uid later makes submit return without any message.
        ClienteRepo.uid()?.let { uid ->
            ClienteRepo.cargarCliente(uid) { datos ->
                (datos?.get("nombre") as? String)?.let { clienteNombre = it }
                (datos?.get("telefono") as? String)?.let { clienteTel = it }
                (datos?.get("direccionLocal") as? String)?.let {
                    // Only String values are taken from the profile map, so a missing or
                    // non-string entry leaves a field as it was; copying into the delivery field
                    // only while it is blank keeps anything typed before the profile arrived.
                    direccionLocal = it
                    // El lugar de entrega arranca en la dirección guardada (editable).
                    if (direccionEntrega.isBlank()) direccionEntrega = it
                }
            }
        }
    }

    // A comma is accepted as decimal separator, so "1,5" becomes 1.5; empty or unparsable text
    // becomes 0.0, which the submit check rejects for per-m² products.
    val ancho = anchoText.replace(",", ".").toDoubleOrNull() ?: 0.0
    val alto = altoText.replace(",", ".").toDoubleOrNull() ?: 0.0
    // Empty text, "0" or a digit string too long for an Int all give 1: toIntOrNull returns null
    // on overflow and coerceAtLeast lifts 0.
    val cantidad = cantidadText.toIntOrNull()?.coerceAtLeast(1) ?: 1
    // With no material chosen the surcharge is 0.
    val recargo = materialSel?.recargo ?: 0.0
    // Turns cm² into m²: 150 cm by 80 cm gives 12000 × 0.0001 = 1.2 m²; in metres the product of
    // the sides is used as it is.
    val factor = if (unidad == "cm") 0.0001 else 1.0
    val area = ancho * alto * factor
    // Precio unitario con escala por cantidad (si el producto la tiene).
    val precioUnit = precioUnitario(producto, cantidad)
    // Per-m² products multiply unit price by area and quantity, others by quantity only; the
    // material surcharge is added once to the whole order, not per unit. Example: price 1000, 1.2
    // m², quantity 2, surcharge 500 gives 1000 × 1.2 × 2 + 500 = 2900; a per-unit product with
    // quantity 3 gives 3 × 1000 + 500 = 3500.
    val total = if (producto.tipoCobro == "m2")
        precioUnit * area * cantidad + recargo
    else
        cantidad * precioUnit + recargo
    // Derived from the computed total and the loaded deposit rule, so it follows every edit that
    // changes the total.
    val sena = calcularSena(total, senaTipo, senaValor)

    // El producto está en promo u oferta.
    val enPromo = producto.enPromo || producto.oferta
    // Tramo de escala por cantidad aplicable.
    val tramo = tramoAplicable(producto, cantidad)

    // Shared text-field colors passed to every OutlinedTextField on the screen.
    val colores = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Blanco, unfocusedTextColor = Blanco,
        focusedBorderColor = Cyan, unfocusedBorderColor = GrisTexto, cursorColor = Cyan,
        focusedLabelColor = Cyan, unfocusedLabelColor = GrisTexto
    )

    // Campos del formulario: los de imagen van a la sección de imágenes,
    // los de color a la paleta y el resto a campos de texto.
    val camposTexto = producto.campos.filter { it !in CAMPOS_IMAGEN && it !in CAMPOS_COLOR && it != "bordes" }
    val camposColor = producto.campos.filter { it in CAMPOS_COLOR }
    // "bordes" is kept out of the text fields because its value is built by the yes/no chips; the
    // image section is shown either way, and pideImagenes only changes its title.
    val pideImagenes = producto.campos.any { it in CAMPOS_IMAGEN }
    val pideBordes = "bordes" in producto.campos

    // The sparks are emitted before the scrolling column, so the form paints on top of them.
    FondoTech {
        // Chispas de fondo, detrás del contenido, si el producto está en promo u oferta.
        if (enPromo) {
            ChispasFuego(producto.oferta, Modifier.fillMaxSize())
        }
        // The whole form scrolls as one column; the only lazy lists inside it are horizontal rows.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            // Banner/imagen del producto + botón atrás
            Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.TopStart) {
                // Without an image URL the 200 dp header stays empty and only the back button
                // shows.
                if (producto.imagenUrl != null) {
                    AsyncImage(model = producto.imagenUrl, contentDescription = producto.nombre,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                IconButton(onClick = onVolver, modifier = Modifier.padding(8.dp).glass(RoundedCornerShape(50))) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver", tint = Blanco)
                }
            }

            Column(Modifier.padding(16.dp)) {
                // Banner “¡OFERTA!” (solo en promo u oferta)
                if (enPromo) {
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Amarillo).padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.LocalOffer, contentDescription = null, tint = Color(0xFF3A2F00),
                            modifier = Modifier.size(26.dp))
                        Spacer(Modifier.size(10.dp))
                        Column(Modifier.weight(1f)) {
                            // When both flags are set the offer wording wins over the promo
                            // wording.
                            Text(if (producto.oferta) "¡ESTE PRODUCTO ESTÁ EN OFERTA!" else "¡ESTE PRODUCTO ESTÁ EN PROMO!",
                                color = Color(0xFF3A2F00), fontSize = 16.sp, fontWeight = FontWeight.Black)
                            // Discounts outside 1..100, including 0, hide this line while the
                            // banner itself stays.
                            if (producto.descuento in 1..100) {
                                Text("Descuento del ${producto.descuento}% aplicado",
                                    color = Color(0xFF5A4A00), fontSize = 13.sp, fontWeight = FontWeight.Medium)
                            }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }

                // Título + descripción + precio base
                Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp))
                    .border(if (enPromo) 2.dp else 0.dp, if (enPromo) Amarillo else Color.Transparent, RoundedCornerShape(20.dp))
                    .padding(16.dp)) {
                    Text(producto.nombre, color = Blanco, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    if (producto.descripcion.isNotBlank())
                        Text(producto.descripcion, color = GrisTexto, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                    // Precio base tachado si hay rebaja.
                    if (producto.tieneRebaja()) {
                        // tieneRebaja chooses between the struck-through base price with the final
                        // price beside it and a single price text.
                        Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(producto.precioBaseTexto(), color = GrisTexto, fontSize = 13.sp,
                                textDecoration = TextDecoration.LineThrough)
                            Spacer(Modifier.size(8.dp))
                            Text(producto.precioFinalTexto(), color = Amarillo, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        }
                    } else {
                        Text(producto.precioTexto(), color = Cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 8.dp))
                    }
                }

                // Selector de material
                if (producto.materiales.isNotEmpty()) {
                    Spacer(Modifier.height(14.dp))
                    Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
                        Text("Material", color = Blanco, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(8.dp))
                        // Selection is by equality with materialSel, so the first material, picked
                        // at start, is highlighted; tapping a row replaces the choice and with it
                        // the surcharge in the total.
                        producto.materiales.forEach { m ->
                            val sel = m == materialSel
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (sel) Cyan.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.04f))
                                .border(1.dp, if (sel) Cyan else Color.Transparent, RoundedCornerShape(10.dp))
                                .bounceClick { materialSel = m }.padding(14.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Text(m.nombre, color = Blanco, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                // Only positive surcharges get a label.
                                if (m.recargo > 0) Text("+ ${formatoPesos(m.recargo)}", color = Cyan, fontSize = 13.sp)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))

                // Medidas (si se cobra por m²), cantidad y escalas de precio.
                Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
                    // Size inputs exist only for per-m² products; for other types both texts stay
                    // empty, so area stays 0, and their total does not use it anyway.
                    if (producto.tipoCobro == "m2") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Medidas", color = Blanco, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                                modifier = Modifier.weight(1f))
                            // Switching unit keeps the typed numbers and only changes the factor:
                            // 150 by 100 is 1.5 m² in cm but 15000 m² in metres.
                            ChipUnidad("cm", unidad == "cm") { unidad = "cm" }
                            Spacer(Modifier.size(8.dp))
                            ChipUnidad("metros", unidad == "m") { unidad = "m" }
                        }
                        Spacer(Modifier.height(10.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            OutlinedTextField(value = anchoText, onValueChange = { anchoText = it }, label = { Text("Ancho ($unidad)") },
                                modifier = Modifier.weight(1f), singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = colores)
                            OutlinedTextField(value = altoText, onValueChange = { altoText = it }, label = { Text("Alto ($unidad)") },
                                modifier = Modifier.weight(1f), singleLine = true,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = colores)
                        }
                        // The area line appears, with two decimals, only when ancho × alto is
                        // positive.
                        if (area > 0) Text("Superficie: ${"%.2f".format(area)} m²",
                            color = GrisTexto, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                        Spacer(Modifier.height(12.dp))
                    }
                    // Cantidad: solo dígitos.
                    OutlinedTextField(value = cantidadText, onValueChange = { cantidadText = it.filter(Char::isDigit) }, label = { Text("Cantidad") },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), colors = colores)

                    // Each tier is listed; "fijo" tiers show a fixed unit price and any other type
                    // shows its value truncated to a whole percent off.
                    if (producto.escalas.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text("Precio por cantidad", color = Blanco, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        producto.escalas.forEach { e ->
                            val txt = if (e.tipo == "fijo")
                                "Desde ${e.desde} u → ${formatoPesos(e.valor)} c/u"
                            else
                                "Desde ${e.desde} u → ${e.valor.toInt()}% off"
                            // The active tier is matched by its starting quantity against the tier
                            // tramoAplicable picked for the current quantity; with no applicable
                            // tier none is ticked.
                            val activo = tramo?.desde == e.desde
                            Text((if (activo) "✔ " else "• ") + txt,
                                color = if (activo) Cyan else GrisTexto, fontSize = 12.sp,
                                fontWeight = if (activo) FontWeight.Bold else FontWeight.Normal,
                                modifier = Modifier.padding(top = 4.dp))
                        }
                        // Shows precioUnit, the same unit price used in the total, followed by the
                        // product's price suffix.
                        Text("Precio aplicado: ${formatoPesos(precioUnit)}${producto.sufijoPrecio()}",
                            color = Cyan, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                            modifier = Modifier.padding(top = 6.dp))
                    }
                }

                // ── Detalles del trabajo: textos, colores y bordes ──
                if (camposTexto.isNotEmpty() || camposColor.isNotEmpty() || pideBordes) {
                    Spacer(Modifier.height(14.dp))
                    Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
                        Text("Detalles del trabajo", color = Blanco, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        // Each text field reads and writes its own key in camposValores; the label
                        // falls back to the raw field name when ETIQUETAS_CAMPOS has no entry for
                        // it.
                        camposTexto.forEach { campo ->
                            Spacer(Modifier.height(10.dp))
                            OutlinedTextField(value = camposValores[campo] ?: "", onValueChange = { camposValores[campo] = it },
                                label = { Text(ETIQUETAS_CAMPOS[campo] ?: campo) },
                                modifier = Modifier.fillMaxWidth(), colors = colores)
                        }
                        camposColor.forEach { campo ->
                            Spacer(Modifier.height(14.dp))
                            Text(ETIQUETAS_CAMPOS[campo] ?: campo, color = Blanco, fontSize = 14.sp)
                            Spacer(Modifier.height(8.dp))
                            // The palette returns the chosen color name, which is stored as that
                            // field's value.
                            PaletaColores(camposValores[campo]) { camposValores[campo] = it }
                        }
                        if (pideBordes) {
                            Spacer(Modifier.height(14.dp))
                            Text("¿Lleva bordes?", color = Blanco, fontSize = 14.sp)
                            Spacer(Modifier.height(8.dp))
                            Row {
                                ChipSiNo("Sí", llevaBordes == true) {
                                    llevaBordes = true
                                    // Choosing "Sí" stores "Sí - <color>" when a border color was
                                    // already picked, else plain "Sí"; picking a color below
                                    // completes it.
                                    camposValores["bordes"] = camposValores["colorBorde"]?.let { "Sí - $it" } ?: "Sí"
                                }
                                Spacer(Modifier.size(10.dp))
                                ChipSiNo("No", llevaBordes == false) {
                                    // Choosing "No" also drops colorBorde, so a later "Sí" starts
                                    // with no color.
                                    llevaBordes = false; camposValores["bordes"] = "No"; camposValores.remove("colorBorde")
                                }
                            }
                            if (llevaBordes == true) {
                                Spacer(Modifier.height(10.dp))
                                Text("Color del borde", color = GrisTexto, fontSize = 13.sp)
                                Spacer(Modifier.height(8.dp))
                                // Picking a border color writes both keys together, keeping
                                // "bordes" in step with the chosen color.
                                PaletaColores(camposValores["colorBorde"]) {
                                    camposValores["colorBorde"] = it
                                    camposValores["bordes"] = "Sí - $it"
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // ── Imágenes / logo ──
                Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
                    // The section is always shown; pideImagenes only chooses between a
                    // required-sounding and an optional title.
                    Text(if (pideImagenes) "Adjuntá tu logo, diseño o imágenes" else "Imágenes de referencia (opcional)",
                        color = Blanco, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text("Subí lo que tengas: logo, un boceto o una foto de ejemplo.",
                        color = GrisTexto, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .border(1.dp, Cyan.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                            .bounceClick {
                                // The request asks for images only; the result arrives in the
                                // selectorFotos callback defined at the top.
                                selectorFotos.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }.padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.AddPhotoAlternate, contentDescription = null, tint = Cyan)
                        Spacer(Modifier.size(10.dp))
                        Text(if (fotos.isEmpty()) "Tocá para subir imágenes" else "${fotos.size} imagen(es) elegida(s)",
                            color = if (fotos.isEmpty()) GrisTexto else Blanco, fontSize = 14.sp)
                    }
                    if (fotos.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        LazyRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Thumbnails load straight from the picked URIs, in the order the
                            // picker returned them.
                            items(fotos) { uri ->
                                AsyncImage(model = uri, contentDescription = null,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.size(80.dp).clip(RoundedCornerShape(10.dp)))
                            }
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // ── Lugar de entrega ──
                Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
                    Text("Lugar de entrega", color = Blanco, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text("Dónde querés recibir tu pedido.",
                        color = GrisTexto, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = direccionEntrega, onValueChange = { direccionEntrega = it },
                        label = { Text("Dirección de entrega") },
                        modifier = Modifier.fillMaxWidth(),
                        colors = colores
                    )
                    // The shortcut appears only when a saved shop address exists, and tapping it
                    // overwrites whatever is typed in the delivery field.
                    if (direccionLocal.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Box(
                            Modifier.clip(RoundedCornerShape(10.dp)).glass(RoundedCornerShape(10.dp))
                                .bounceClick { direccionEntrega = direccionLocal }
                                .padding(horizontal = 14.dp, vertical = 8.dp)
                        ) {
                            Text("Usar la dirección de mi local", color = Cyan, fontSize = 13.sp,
                                fontWeight = FontWeight.Medium)
                        }
                    }
                }

                Spacer(Modifier.height(14.dp))

                // ── Forma de pago de la seña ──
                Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
                    Text("¿Cómo pagás la seña?", color = Blanco, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // The stored values "efectivo" and "mercadopago" are sent as
                        // formaPagoSena, and "mercadopago" decides whether checkout opens after
                        // saving.
                        OpcionPago("Efectivo", formaPago == "efectivo", Modifier.weight(1f)) { formaPago = "efectivo" }
                        OpcionPago("Mercado Pago", formaPago == "mercadopago", Modifier.weight(1f)) { formaPago = "mercadopago" }
                    }
                    Text(if (formaPago == "efectivo") "Coordinás el pago de la seña directamente con la gráfica."
                        else "Vas a pagar la seña ahora con Mercado Pago. El pedido queda confirmado al pagar.",
                        color = GrisTexto, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
                }

                Spacer(Modifier.height(14.dp))

                // ── Resumen ──
                Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(20.dp)).padding(16.dp)) {
                    // Both rows are formatted from the same live values that submit sends, so the
                    // summary matches the order.
                    FilaResumen("Total", formatoPesos(total), false)
                    Spacer(Modifier.height(6.dp))
                    FilaResumen("Seña a pagar", formatoPesos(sena), true)
                }

                Spacer(Modifier.height(18.dp))
                // Botón: confirmar el pedido.
                Box(
                    Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (enviando) Cyan.copy(alpha = 0.6f) else Cyan)
                        .bounceClick {
                            // Stops double taps while a submission is in flight.
                            if (enviando) return@bounceClick
                            // Los pedidos por m² necesitan ancho y alto.
                            if (producto.tipoCobro == "m2" && (ancho <= 0 || alto <= 0)) {
                                // A side that is zero, negative or unparsable stops here, before
                                // the general total check.
                                Toast.makeText(context, "Cargá ancho y alto.", Toast.LENGTH_SHORT).show(); return@bounceClick
                            }
                            // Catches any other total of zero or below, for example a zero unit
                            // price on a per-unit product.
                            if (total <= 0) {
                                Toast.makeText(context, "Revisá los datos del pedido.", Toast.LENGTH_SHORT).show(); return@bounceClick
                            }
                            // Without a signed-in uid the tap does nothing and no message is
                            // shown.
                            val uid = ClienteRepo.uid() ?: return@bounceClick
                            // Set only after every check passes, so a rejected tap leaves the
                            // button usable.
                            enviando = true
                            // estado starts as "pendiente_pago" for both payment methods, datos is
                            // a copy of the detail answers, and creado is the device clock at
                            // submit time.
                            val doc = hashMapOf<String, Any?>(
                                "clienteUid" to uid,
                                "clienteNombre" to clienteNombre,
                                "clienteTel" to clienteTel,
                                "productoId" to producto.id,
                                "productoNombre" to producto.nombre,
                                "tipoCobro" to producto.tipoCobro,
                                "material" to (materialSel?.nombre ?: ""),
                                "cantidad" to cantidad,
                                "total" to total,
                                "sena" to sena,
                                "estado" to "pendiente_pago",
                                "datos" to camposValores.toMap(),
                                "direccionEntrega" to direccionEntrega.trim(),
                                "formaPagoSena" to formaPago,
                                "enPromo" to producto.enPromo,
                                "oferta" to producto.oferta,
                                "creado" to Timestamp.now()
                            )
                            // Dimensions and unit are added only for per-m² orders, so other
                            // orders carry no such keys.
                            if (producto.tipoCobro == "m2") {
                                doc["ancho"] = ancho; doc["alto"] = alto; doc["medidaUnidad"] = unidad
                            }
                            // Photos go as a copy of the list; the callback reports success and,
                            // when it has one, the new order id used for payment.
                            PedidoRepo.crearPedidoConFotos(doc, fotos.toList()) { ok, pedidoId ->
                                if (ok) {
                                    // Checkout opens only when Mercado Pago was chosen and an id
                                    // came back; a successful save with a null id falls through to
                                    // the plain success path.
                                    if (formaPago == "mercadopago" && pedidoId != null) {
                                        // El pedido queda pendiente_pago y se abre el cobro
                                        // de la seña con Mercado Pago.
                                        iniciarPagoMP(
                                            context,
                                            pedidoId,
                                            producto.nombre,
                                            sena,
                                            {
                                                // Both payment outcomes end in onPedidoCreado,
                                                // because the order already exists whichever way the
                                                // checkout goes.
                                                enviando = false
                                                onPedidoCreado()
                                            },
                                            {
                                                // A failed checkout does not undo the order; the
                                                // user is told to settle the deposit with the shop
                                                // instead.
                                                enviando = false
                                                Toast.makeText(context,
                                                    "El pedido se creó, pero no se pudo abrir el pago. Coordiná con la gráfica.",
                                                    Toast.LENGTH_LONG).show()
                                                onPedidoCreado()
                                            }
                                        )
                                    } else {
                                        enviando = false
                                        Toast.makeText(context, "¡Pedido enviado! Te van a contactar.", Toast.LENGTH_LONG).show()
                                        onPedidoCreado()
                                    }
                                } else {
                                    // A failed save keeps every input, so the user can retry with
                                    // the same data.
                                    enviando = false
                                    Toast.makeText(context, "No se pudo enviar. Reintentá.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }, contentAlignment = Alignment.Center
                ) {
                    // The spinner replaces the label for as long as enviando is true.
                    if (enviando) CircularProgressIndicator(Modifier.size(22.dp), color = Blanco, strokeWidth = 2.dp)
                    else Text("Hacer pedido", color = Blanco, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // The hint under the button follows the chosen payment method.
                Text(if (formaPago == "mercadopago") "Al confirmar se abre Mercado Pago para pagar la seña." else "La seña la coordinás con la gráfica.",
                    color = GrisTexto, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp).fillMaxWidth())
                Spacer(Modifier.height(20.dp))
            }
        }
    }
}

// Dos chips seleccionables con el mismo aspecto (caja redondeada con borde y rebote al tocar);
// cambian el tamaño y el tono del fondo.

@Composable
private fun ChipUnidad(label: String, activo: Boolean, onClick: () -> Unit) {
    // Solid cyan when active, faint otherwise; the caller owns the state and its handler goes
    // straight to bounceClick.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (activo) Cyan else Color.White.copy(alpha = 0.06f))
            .border(1.dp, if (activo) Cyan else GrisTexto.copy(alpha = 0.4f), RoundedCornerShape(20.dp))
            .bounceClick(onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp)
    ) {
        Text(
            text = label,
            color = if (activo) Blanco else GrisTexto,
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
            .background(if (activo) Cyan.copy(alpha = 0.2f) else Color.White.copy(alpha = 0.05f))
            .border(1.dp, if (activo) Cyan else GrisTexto.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .bounceClick(onClick)
            .padding(horizontal = 24.dp, vertical = 10.dp)
    ) {
        Text(
            text = label,
            color = if (activo) Cyan else GrisTexto,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Renders every entry of PALETA in a horizontal row; seleccion is the stored color name, or null
 * when nothing is chosen, which leaves every swatch unmarked.
 */
@Composable
private fun PaletaColores(seleccion: String?, onSelect: (String) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(PALETA) { color -> ItemPaleta(color, seleccion, onSelect) }
    }
}

// Un color de la paleta: círculo del color, marcado si es el elegido; al tocarlo entrega su nombre.
@Composable
private fun ItemPaleta(color: ColorOpc, seleccion: String?, onSelect: (String) -> Unit) {
    // Matching is by name, so a swatch shows as chosen only when the stored value equals its
    // palette name exactly.
    val elegido = color.nombre == seleccion
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(Color(color.hex))
            .border(if (elegido) 3.dp else 1.dp, if (elegido) Cyan else GrisTexto.copy(alpha = 0.4f), CircleShape)
            .semantics { contentDescription = color.nombre }
            .bounceClick { onSelect(color.nombre) }
    )
}

/**
 * A label and value row; grande makes the value larger and cyan, as used for the deposit line.
 */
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

/** Llamas animadas con Canvas: partículas subiendo + glow abajo. */
@Composable
private fun ChispasFuego(rojo: Boolean, modifier: Modifier = Modifier) {
    // 46 particles with random start x, speed, size, phase and drift, created once when the effect
    // enters composition so they keep their values across frames.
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
    // One clock t runs linearly from 0 to 1 every 6 seconds and restarts; each frame reads it to
    // place every particle.
    val trans = rememberInfiniteTransition(label = "fuego")
    val t by trans.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "t"
    )
    // rojo, passed the product's oferta flag, switches the whole effect from orange to red tones.
    val naranja = if (rojo) Rojo else Color(0xFFFF7A00)
    val naranjaClaro = if (rojo) Color(0xFFFF5A4D) else Color(0xFFFFC24D)
    Canvas(modifier = modifier) {
        val w = size.width
        // The first gradient is transparent down to 72% of the height and rises to 20% alpha at
        // the bottom edge.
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
        // The second gradient tints only the outer 12% of the width on the left and right edges.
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
            // prog is the particle's place in its rise, wrapped to 0..1: with vel 0.5, fase 0.8
            // and t 0.6 it is (0.3 + 0.8) % 1 = 0.1, so y = 0.9h, near the bottom, since y runs
            // from h up to 0.
            val y = h - prog * h
            // Horizontal position is the start x plus a linear drift and a sine sway of 1.5% of
            // the width; 6.2831 gives one full sway per rise.
            val xx = (p.x + p.drift * prog + 0.015f * sin((prog + p.fase) * 6.2831f)) * w
            // Opacity fades linearly from 0.9 at the bottom to 0 at the top; at prog 0.1 it is
            // 0.81.
            val a = (1f - prog).coerceIn(0f, 1f) * 0.9f
            // A wide halo, 3.2 times the radius at 30% of the core's opacity, is drawn first so
            // the solid core sits on top of it.
            drawCircle(naranjaClaro.copy(alpha = 0.30f * a), radius = 3.2f * p.r, center = Offset(xx, y))
            drawCircle(naranjaClaro.copy(alpha = a), radius = p.r, center = Offset(xx, y))
        }
    }
}

// ─── Botón de opción de pago ──────────────────────
// Activo: fondo Cyan sin borde; inactivo: fondo transparente con borde gris.
@Composable
private fun OpcionPago(
    texto: String,
    activo: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // One shape serves both clip and border, so the outline follows the clipped corners.
    val forma = RoundedCornerShape(14.dp)
    Box(
        modifier = modifier
            .clip(forma)
            .background(if (activo) Cyan else Color.Transparent)
            .border(
                width = if (activo) 0.dp else 1.dp,
                color = if (activo) Color.Transparent else GrisTexto.copy(alpha = 0.4f),
                shape = forma
            )
            .bounceClick(onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            texto,
            color = if (activo) Blanco else GrisTexto,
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
    // Uses the function in the southamerica-east1 region, sending the order id, title and deposit
    // amount.
    FirebaseFunctions.getInstance("southamerica-east1")
        .getHttpsCallable("crearPreferenciaPago")
        .call(hashMapOf("pedidoId" to pedidoId, "titulo" to titulo, "monto" to monto))
        .addOnSuccessListener { res ->
            val initPoint = (res.data as? Map<*, *>)?.get("init_point") as? String
            // A response that is not a map, lacks "init_point" or holds a blank string is handled
            // like a failed call.
            if (initPoint.isNullOrBlank()) onError()
            else {
                // The link goes to whichever app handles ACTION_VIEW, and onListo runs right after
                // starting it, not after the payment finishes.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(initPoint)))
                onListo()
            }
        }
        .addOnFailureListener { onError() }
}
