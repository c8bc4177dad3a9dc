/*
 * Places orders from the catalog on a running MainActivity. Setup seeds the catalog and a complete
 * client with a direccionLocal, then opens the activity. Tests fill the form, pick colours and a
 * photo, and check the computed surface, tier, total and deposit. They then submit and inspect the
 * single document written to pedidos. The Mercado Pago tests run the crearPreferenciaPago call
 * without and with a handler, and the last test checks that invalid forms write nothing.
 */
package com.talretec.tresdpm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.functions.FirebaseFunctions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Pedido de un producto desde el inicio: formulario, fotos, seña en efectivo o con Mercado Pago. */
@RunWith(RobolectricTestRunner::class)
class PedidoTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private lateinit var uid: String

    @Before fun preparar() {
        Escenario.limpiar(); Escenario.catalogo()
        uid = Escenario.clienteCompleto(mapOf("direccionLocal" to "San Martín 123"))
        activity = Escenario.abrir()
    }

    /**
     * Scrolls the node into view first, so controls further down the form can be clicked.
     */
    private fun tocar(texto: String) { compose.onNodeWithText(texto).performScrollTo().performClick(); compose.waitForIdle() }
    private fun escribir(campo: String, valor: String) = compose.onNodeWithText(campo).performScrollTo().performTextInput(valor)
    /**
     * Several swatches share one content description, one per palette. paleta picks by index: 0
     * for the main colours and 1 for the border colour.
     */
    private fun color(nombre: String, paleta: Int) {
        compose.onAllNodesWithContentDescription(nombre)[paleta].performClick(); compose.waitForIdle()
    }
    /**
     * Every stored order is expected to have data, hence the !!.
     */
    private fun pedidos() = Escenario.docs("pedidos").map { it.data!! }

    @Test fun pedidoPorMetroCuadradoConFotosEnEfectivo() {
        tocar("Lona impresa")
        tocar("Lona blackout")
        escribir("Ancho (cm)", "100"); escribir("Alto (cm)", "200")
        compose.onNodeWithText("Cantidad").performTextReplacement("5")
        escribir("Texto a imprimir", "Feliz día")
        color("Rojo", 0)
        // Answering Sí to borders reveals the second palette used for colorBorde.
        tocar("Sí")
        color("Azul", 1)
        tocar("Tocá para subir imágenes")
        // A temp file plays the picked image, and its text is read back later through fotosUrls.
        val foto = File.createTempFile("logo", ".jpg").apply { writeText("bytes de la foto") }
        // The image picker was started for a result; the test answers it with RESULT_OK and a file
        // Uri.
        val pedido = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(foto)))
        compose.waitForIdle()
        compose.onNodeWithText("1 imagen(es) elegida(s)").assertExists()
        // 2 m² x 5 u al precio del tramo (950) + recargo del material; seña al 50 %.
        compose.onNodeWithText("Superficie: 2.00 m²").assertExists()
        // 2 m² × 5 units = 10 m², and at the tier price of 950 that is 9.500.
        compose.onNodeWithText("✔ Desde 5 u → $ 950 c/u").assertExists()
        // 9.500 plus 500 for the material gives the 10.000 total, and half of it is the 5.000
        // deposit.
        compose.onNodeWithText("$ 10.000").assertExists()
        compose.onNodeWithText("$ 5.000").assertExists()

        tocar("Hacer pedido")
        assertEquals("¡Pedido enviado! Te van a contactar.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Catálogo").assertExists()
        val doc = pedidos().single()
        // direccionEntrega is copied from the client's direccionLocal set in setup. Paying cash
        // leaves the order in pendiente_pago.
        assertEquals(listOf(uid, "Lona impresa", "Lona blackout", 5, 100.0, 200.0, "cm", "San Martín 123", "efectivo", 10000.0, 5000.0, "pendiente_pago"),
            listOf("clienteUid", "productoNombre", "material", "cantidad", "ancho", "alto", "medidaUnidad",
                "direccionEntrega", "formaPagoSena", "total", "sena", "estado").map { doc[it] })
        // bordes joins the Sí answer and the border colour as "Sí - Azul".
        assertEquals(mapOf("texto" to "Feliz día", "colores" to "Rojo", "colorBorde" to "Azul", "bordes" to "Sí - Azul"), doc["datos"])
        val url = (doc["fotosUrls"] as List<*>).single() as String
        // The stored URL here is a file Uri, so reading its path shows that the stored image holds
        // the picked bytes.
        assertEquals("bytes de la foto", File(Uri.parse(url).path!!).readText())
    }

    /**
     * No handler is set for crearPreferenciaPago here. The order must still be saved, a toast
     * shown, and no activity started.
     */
    @Test fun senaConMercadoPagoSinCobroDisponibleDejaElPedido() {
        tocar("Tarjetas personales")
        tocar("Mercado Pago")
        tocar("Hacer pedido")
        assertEquals("El pedido se creó, pero no se pudo abrir el pago. Coordiná con la gráfica.", ShadowToast.getTextOfLatestToast())
        val doc = pedidos().single()
        // The total of 5000 with a deposit of 2500 is 50 %.
        assertEquals(listOf("mercadopago", 5000.0, 2500.0), listOf(doc["formaPagoSena"], doc["total"], doc["sena"]))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test fun senaConMercadoPagoAbreElCheckout() {
        var pedidoCobrado: Map<*, *>? = null
        // The handler is registered on the southamerica-east1 instance. It records the payload and
        // answers with an init_point built from the order id.
        FirebaseFunctions.getInstance("southamerica-east1").setHandlerForTest("crearPreferenciaPago") { datos ->
            pedidoCobrado = datos as Map<*, *>
            mapOf("init_point" to "https://mercadopago.test/checkout/${datos["pedidoId"]}")
        }
        tocar("Tarjetas personales")
        tocar("Mercado Pago")
        tocar("Hacer pedido")
        // The order id exists only after the write, so the expected payload and URL are built from
        // the stored document.
        val pedidoId = Escenario.docs("pedidos").single().id
        // The payload carries the deposit as monto, not the total.
        assertEquals(mapOf("pedidoId" to pedidoId, "titulo" to "Tarjetas personales", "monto" to 2500.0), pedidoCobrado)
        val checkout = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, checkout.action)
        assertEquals("https://mercadopago.test/checkout/$pedidoId", checkout.dataString)
        // After the checkout is launched, the app is back on the catalog.
        compose.onNodeWithText("Catálogo").assertExists()
    }

    @Test fun validacionesAntesDeEnviar() {
        tocar("Lona impresa")
        tocar("Hacer pedido")
        assertEquals("Cargá ancho y alto.", ShadowToast.getTextOfLatestToast())
        // Goes back from the Lona form to the catalog before trying the free sample.
        activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle()
        tocar("Muestra sin cargo")
        tocar("Hacer pedido")
        assertEquals("Revisá los datos del pedido.", ShadowToast.getTextOfLatestToast())
        // Neither failed attempt writes an order.
        assertTrue(pedidos().isEmpty())
    }
}
