/*
 * Builds the home screen. Four repository callbacks load products, categories, promos and contact
 * data into remembered state, and armarRamas groups the products into catalog branches. A spinner
 * stays up until both products and categories have arrived. The single LazyColumn always places
 * its items in this order: header, promo cards, branch sections, an optional empty notice, an
 * optional contact card and a bottom spacer. indiceRama depends on that order to turn a branch id
 * into a list index. Both a section requested by the caller and a promo that points at a section
 * scroll through that index.
 */
package com.talretec.tresdpm

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch

/** Inicio: promos, catálogo agrupado por categorías y contacto de la gráfica. */
@Composable
fun HomeScreen(
    onProductoClick: (Producto) -> Unit,
    seccionInicial: String?,
    onSeccionConsumida: () -> Unit
) {
    // Captured during composition so that click handlers and abrirEnlace, which run outside it,
    // can still start activities and show toasts.
    val context = LocalContext.current
    // Scope tied to this composition. Click handlers cannot suspend, so the animated scroll runs
    // here.
    val scope = rememberCoroutineScope()
    // One list state shared by the section effect and promo clicks, so both scroll the same
    // LazyColumn by item index.
    val listState = rememberLazyListState()
    // null mientras no llegan.
    var productos by remember { mutableStateOf<List<Producto>?>(null) }
    // Stays null until the categories callback fires. Together with productos, it decides whether
    // the spinner is shown.
    var categorias by remember { mutableStateOf<List<Categoria>?>(null) }
    // Starts empty rather than null, so the catalog does not wait for promos. Once promos arrive,
    // their count shifts every branch index.
    var promos by remember { mutableStateOf<List<Promo>>(emptyList()) }
    // A default Contacto() is used until the loader delivers. hayContacto decides from its fields
    // whether the card is shown.
    var contacto by remember { mutableStateOf(Contacto()) }

    // Keyed on Unit, so it runs once when the screen enters composition. Each loader writes its
    // result into state through its callback, which triggers recomposition. Nothing depends on the
    // order in which the four loads complete.
    LaunchedEffect(Unit) {
        CatalogoRepo.cargarProductos { productos = it }
        CategoriaRepo.cargar { categorias = it }
        CatalogoRepo.cargarPromos { promos = it }
        ConfigRepo.cargarContacto { contacto = it }
    }

    // Ramas del catálogo: null hasta que llegan productos y categorías.
    val ramas = remember(productos, categorias) {
        // Copied into locals so the null checks smart-cast. Delegated state properties cannot be
        // smart-cast.
        val p = productos
        val c = categorias
        // If products have arrived but categories are still null, the result is null and the
        // spinner stays. An empty category list gives an empty branch list, which shows the empty
        // notice.
        if (p == null || c == null) null else armarRamas(c, p)
    }

    // Índice de la rama en la lista: antes van la cabecera y las promos.
    fun indiceRama(id: String): Int? {
        // indexOfFirst gives -1 for an unknown id, and the elvis also maps a null ramas to -1.
        // Both cases therefore return null.
        val i = ramas?.indexOfFirst { it.id == id } ?: -1
        // The index is the header (1) plus the promos plus the branch position. Example: with 2
        // promos, the third branch (i = 2) is item 1 + 2 + 2 = 5.
        return if (i < 0) null else 1 + promos.size + i
    }

    // Sección pedida desde afuera: se va a su rama (si existe) y se avisa que se usó.
    LaunchedEffect(seccionInicial, ramas) {
        // Keyed on both values so it reruns once the branches arrive. With no requested section it
        // returns early and does not call onSeccionConsumida.
        val id = seccionInicial ?: return@LaunchedEffect
        // While the branches are still loading, the request is not consumed. It is retried when
        // ramas becomes non-null.
        if (ramas == null) return@LaunchedEffect
        // An unknown id skips the scroll. scrollToItem jumps straight to the item, without
        // animation.
        indiceRama(id)?.let { listState.scrollToItem(it) }
        // Called whether or not the id matched a branch.
        onSeccionConsumida()
    }

    // Acción de la promo: producto, sección del catálogo o enlace externo.
    fun abrirPromo(promo: Promo) {
        // The first matching case wins: a product id beats a section, and a section beats a link.
        // A promo with none of the three does nothing on tap.
        when {
            // The product is fetched by id at tap time. If the callback yields null, the tap has
            // no effect.
            !promo.productoId.isNullOrBlank() ->
                CatalogoRepo.cargarProducto(promo.productoId) { p -> if (p != null) onProductoClick(p) }
            // A section that matches no branch is ignored. Otherwise the scroll is animated inside
            // a coroutine, since this handler cannot suspend.
            promo.seccion.isNotBlank() ->
                indiceRama(promo.seccion)?.let { i -> scope.launch { listState.animateScrollToItem(i) } }
            promo.link.isNotBlank() -> abrirEnlace(context, promo.link)
        }
    }

    // The card is shown only if at least one of the same five channels that TarjetaContacto checks
    // is non-blank.
    val hayContacto = with(contacto) {
        listOf(whatsapp, instagram, facebook, web, telefono).any { it.isNotBlank() }
    }

    FondoTech {
        // Until both loads are in, only the spinner is shown. return@FondoTech leaves the Box
        // content, so the list is never composed.
        if (ramas == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Cyan)
            }
            return@FondoTech
        }
        // Item order must stay header, promos, branches, because indiceRama computes indices from
        // it.
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 16.dp)) {
            // Cabecera
            item(key = "cabecera") {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Image(painter = painterResource(R.drawable.logo), contentDescription = null,
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)))
                    Spacer(Modifier.size(12.dp))
                    Text("Catálogo", color = Blanco, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Promos
            items(promos, key = { "promo-" + it.id }) { promo ->
                TarjetaPromo(promo) { abrirPromo(promo) }
            }
            // Catálogo: una sección por rama
            items(ramas, key = { it.id }) { rama ->
                SeccionRama(rama, onProductoClick)
            }
            // Also shown when categories exist but none of them holds a product, because
            // armarRamas drops empty branches.
            if (ramas.isEmpty()) {
                item(key = "vacio") {
                    Text("Todavía no hay productos.", color = GrisTexto, fontSize = 14.sp,
                        modifier = Modifier.fillMaxWidth().padding(24.dp))
                }
            }
            // Contacto
            if (hayContacto) {
                // TarjetaContacto passes an already-built URI: a wa.me link, a tel: URI or the
                // stored value.
                item(key = "contacto") { TarjetaContacto(contacto) { abrirEnlace(context, it) } }
            }
            // Espacio inferior
            item(key = "pie") { Spacer(Modifier.size(110.dp)) }
        }
    }
}

/**
 * Promo card with an optional image and a title and description, each omitted when blank. The
 * whole card is the click target.
 */
@Composable
private fun TarjetaPromo(promo: Promo, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
            .glass(RoundedCornerShape(20.dp)).bounceClick(onClick)
    ) {
        // Without an image URL, the card shows only the text block.
        if (promo.imagenUrl != null) {
            AsyncImage(model = promo.imagenUrl, contentDescription = promo.titulo,
                modifier = Modifier.fillMaxWidth().height(160.dp), contentScale = ContentScale.Crop)
        }
        Column(Modifier.padding(14.dp)) {
            if (promo.titulo.isNotBlank())
                Text(promo.titulo, color = Blanco, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (promo.descripcion.isNotBlank())
                Text(promo.descripcion, color = GrisTexto, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/**
 * One catalog branch: its title, then for each sub-branch an optional subtitle and a horizontal
 * row of products.
 */
@Composable
private fun SeccionRama(rama: RamaUI, onProductoClick: (Producto) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 18.dp)) {
        Text(rama.nombre, color = Blanco, fontSize = 20.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp))
        // armarRamas puts the unnamed sub-branch, holding the branch's own products, first. It
        // gets no subtitle.
        rama.subs.forEach { sub ->
            if (sub.nombre != null) {
                Text(sub.nombre, color = GrisTexto, fontSize = 15.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp))
            }
            Spacer(Modifier.size(8.dp))
            // One LazyRow per sub-branch, so each row scrolls horizontally on its own.
            LazyRow(contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(sub.prods, key = { it.id }) { producto ->
                    TarjetaProducto(producto) { onProductoClick(producto) }
                }
            }
        }
    }
}

/**
 * Product card 160 dp wide. The image area is always 120 dp tall, so the cards in a row line up.
 */
@Composable
private fun TarjetaProducto(producto: Producto, onClick: () -> Unit) {
    Column(Modifier.width(160.dp).glass(RoundedCornerShape(18.dp)).bounceClick(onClick)) {
        if (producto.imagenUrl != null) {
            AsyncImage(model = producto.imagenUrl, contentDescription = producto.nombre,
                modifier = Modifier.fillMaxWidth().height(120.dp), contentScale = ContentScale.Crop)
        } else {
            // Placeholder of the same height, used when the product has no image.
            Box(Modifier.fillMaxWidth().height(120.dp).background(Color.White.copy(alpha = 0.05f)))
        }
        Column(Modifier.padding(10.dp)) {
            Text(producto.nombre, color = Blanco, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.size(4.dp))
            // Precio base tachado si hay rebaja.
            if (producto.tieneRebaja()) {
                // With a discount, the base price is shown struck through and the final price sits
                // on a red badge. Example: "$ 2.000 c/u" struck and "$ 1.500 c/u" on the badge.
                Text(producto.precioBaseTexto(), color = GrisTexto, fontSize = 12.sp,
                    textDecoration = TextDecoration.LineThrough)
                Text(producto.precioFinalTexto(), color = Blanco, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 2.dp).clip(RoundedCornerShape(6.dp))
                        .background(Rojo).padding(horizontal = 6.dp, vertical = 2.dp))
            } else {
                // Without a discount, a single price is shown, such as "$ 1.000 / m²" for a
                // product charged per square meter.
                Text(producto.precioTexto(), color = Cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Contact card listing only the non-blank channels. Each row hands a URI to onAbrir.
 */
@Composable
private fun TarjetaContacto(contacto: Contacto, onAbrir: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 18.dp)
            .glass(RoundedCornerShape(20.dp)).padding(16.dp)
    ) {
        Text("Contacto", color = Blanco, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.size(6.dp))
        // Solo los canales cargados.
        if (contacto.whatsapp.isNotBlank())
            FilaContacto(Icons.AutoMirrored.Filled.Chat, "WhatsApp", contacto.whatsapp) {
                onAbrir("https://wa.me/" + contacto.whatsapp.filter(Char::isDigit))
            }
        if (contacto.instagram.isNotBlank())
            // Instagram, Facebook and web values are passed unchanged, so whichever app can handle
            // that string decides what happens.
            FilaContacto(Icons.Filled.PhotoCamera, "Instagram", contacto.instagram) { onAbrir(contacto.instagram) }
        if (contacto.facebook.isNotBlank())
            FilaContacto(Icons.Filled.Public, "Facebook", contacto.facebook) { onAbrir(contacto.facebook) }
        if (contacto.web.isNotBlank())
            FilaContacto(Icons.Filled.Language, "Web", contacto.web) { onAbrir(contacto.web) }
        if (contacto.telefono.isNotBlank())
            // The tel: scheme makes ACTION_VIEW open the dialer with the number.
            FilaContacto(Icons.Filled.Phone, "Teléfono", contacto.telefono) { onAbrir("tel:" + contacto.telefono) }
    }
}

@Composable
private fun FilaContacto(icon: ImageVector, etiqueta: String, valor: String, onClick: () -> Unit) {
    // bounceClick comes before padding, so the tap area includes the vertical padding.
    Row(Modifier.fillMaxWidth().bounceClick(onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = Cyan, modifier = Modifier.size(22.dp))
        Spacer(Modifier.size(12.dp))
        Column {
            Text(etiqueta, color = Blanco, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(valor, color = GrisTexto, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Abre un enlace externo (WhatsApp, redes, web o teléfono); avisa si ninguna app lo abre. */
internal fun abrirEnlace(context: Context, url: String) {
    // ACTION_VIEW lets the system choose an app from the URI scheme. Every external link and call
    // in these screens goes through here.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No se pudo abrir el enlace.", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Arma las ramas del catálogo: una por categoría madre (por orden), con primero los
 * productos propios de la rama (subrama sin nombre) y luego una subrama por subcategoría.
 * Se descartan las subramas sin productos y las ramas que quedan vacías.
 */
private fun armarRamas(categorias: List<Categoria>, productos: List<Producto>): List<RamaUI> =
    categorias.filter { it.padre.isNullOrBlank() }.sortedBy { it.orden }.mapNotNull { rama ->
        val propios = productos.filter { p ->
            p.categoriaMadreId == rama.id && (p.categoriaId.isNullOrBlank() || p.categoriaId == rama.id)
        }
        // A branch's own products, built just above, must have it as categoriaMadreId and either
        // no categoriaId or the branch's own id. Sub-branches are the categories whose padre is
        // this branch, sorted by orden. Each one takes the products whose categoriaId equals its
        // id.
        val subs = categorias.filter { it.padre == rama.id }.sortedBy { it.orden }
            .map { sub -> SubUI(sub.nombre, productos.filter { it.categoriaId == sub.id }) }
        // Own products go first, as the unnamed SubUI. Example: a branch with 0 own products and
        // two sub-categories holding 1 and 0 products keeps only the first named sub-branch.
        val conProductos = (listOf(SubUI(null, propios)) + subs).filter { it.prods.isNotEmpty() }
        // A branch with no products anywhere becomes null, and mapNotNull removes it.
        if (conProductos.isEmpty()) null else RamaUI(rama.id, rama.nombre, rama.orden, conProductos)
    }
