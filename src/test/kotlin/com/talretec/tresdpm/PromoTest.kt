/*
 * Opens MainActivity the way a push does, with a promoId extra. It checks each kind of promo
 * stored in promos: one pointing to a product, one to a catalog section, one with a link, one link
 * with no scheme, and an id with no document. The fixed w411dp-h700dp qualifier gives
 * assertIsDisplayed a known screen size.
 */
package com.talretec.tresdpm

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Promo abierta desde un push: MainActivity con el extra promoId. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h700dp")
class PromoTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun preparar() {
        Escenario.limpiar(); Escenario.catalogo(); Escenario.clienteCompleto()
        // productoId vinilo has to match a product seeded by Escenario.catalogo, whose page shows
        // "Vinilo de corte".
        Escenario.guardar("promos", "vinilos", mapOf("titulo" to "Vinilos al 25 %", "descripcion" to "Solo esta semana",
            "productoId" to "vinilo", "mostrarLogo" to true))
        Escenario.guardar("promos", "impresiones", mapOf("titulo" to "Mirá las impresiones", "seccion" to "imp"))
        Escenario.guardar("promos", "web", mapOf("titulo" to "Nuestra web", "link" to "https://tresdpm.com"))
    }

    private fun abrirPromo(id: String) =
        Escenario.abrir(Intent(Intent.ACTION_MAIN).putExtra("promoId", id)).also { compose.waitForIdle() }
    private fun tocar(texto: String) { compose.onNodeWithText(texto).performClick(); compose.waitForIdle() }

    @Test fun promoDeProductoAbreSuPedido() {
        abrirPromo("vinilos")
        compose.onNodeWithText("Vinilos al 25 %").assertExists()
        compose.onNodeWithText("Solo esta semana").assertExists()
        tocar("Ver producto")
        compose.onNodeWithText("Vinilo de corte").assertExists()
        compose.onNodeWithText("Hacer pedido").assertExists()
    }

    @Test fun promoDeSeccionLlevaAlInicioEnEsaSeccion() {
        abrirPromo("impresiones")
        tocar("Ver sección")
        // Uses assertIsDisplayed rather than assertExists, so the section must actually be on
        // screen, not only composed.
        compose.onNodeWithText("Impresiones").assertIsDisplayed()
        compose.onNodeWithText("Tarjetas personales").assertIsDisplayed()
    }

    @Test fun promoConLinkLoAbreYVolverLlevaAlInicio() {
        val activity = abrirPromo("web")
        tocar("Abrir enlace")
        assertEquals("https://tresdpm.com", shadowOf(activity).nextStartedActivity.dataString)
        // Back from the promo goes to the catalog instead of closing the activity.
        activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle()
        compose.onNodeWithText("Catálogo").assertExists()
    }

    @Test fun unLinkQueNingunaAppAbreNoCierraLaApp() {
        // A link with no scheme resolves to no activity once checkActivities is on.
        Escenario.guardar("promos", "sinEsquema", mapOf("titulo" to "Seguinos", "link" to "tresdpm.com"))
        val activity = abrirPromo("sinEsquema")
        shadowOf(activity.application).checkActivities(true)
        tocar("Abrir enlace")
        assertEquals("No se pudo abrir el enlace.", ShadowToast.getTextOfLatestToast())
        // After the failed link, the promo screen stays open.
        compose.onNodeWithText("Seguinos").assertExists()
    }

    @Test fun promoInexistente() {
        abrirPromo("borrada")
        // No document has the id borrada, so the screen shows the unavailable message.
        compose.onNodeWithText("Esta promo ya no está disponible.").assertExists()
        // The back arrow is found by its content description and leads to the catalog.
        compose.onNodeWithContentDescription("Volver").performClick(); compose.waitForIdle()
        compose.onNodeWithText("Catálogo").assertExists()
    }
}
