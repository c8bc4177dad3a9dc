/*
 * UI tests of the home catalog and the bottom bar under Robolectric. Each test starts from the
 * sample catalog and a logged-in client with a complete profile, then opens MainActivity through
 * Escenario.abrir.
 */
package com.talretec.tresdpm

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Catálogo del inicio y barra inferior, con un cliente logueado y completo. */
@RunWith(RobolectricTestRunner::class)
class CatalogoTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun preparar() {
        Escenario.limpiar(); Escenario.catalogo(); Escenario.clienteCompleto()
    }

    /**
     * Top edge in root coordinates, used to compare vertical order on screen.
     */
    private fun arriba(texto: String) = compose.onNodeWithText(texto).getBoundsInRoot().top
    /**
     * Waits for idle after each tap, so the next assertion sees the new screen.
     */
    private fun tocar(texto: String) { compose.onNodeWithText(texto).performClick(); compose.waitForIdle() }

    @Test fun productosPorCategoriaEnOrdenConSusPrecios() {
        Escenario.abrir()
        // Ramas y subcategorías por su orden, cada producto bajo la suya.
        val orden = listOf("Cartelería", "Vinilos", "Vinilo de corte", "Lonas", "Lona impresa", "Impresiones", "Tarjetas personales")
        // Each adjacent pair must be strictly higher to lower on screen. For example, "Vinilos"
        // (orden 1) must sit above "Lonas" (orden 2), even though Lonas was saved first.
        orden.zipWithNext().forEach { (a, b) -> assertTrue("$a antes que $b", arriba(a) < arriba(b)) }
        // Neither the inactive product nor the empty category may appear.
        compose.onNodeWithText("Producto discontinuado").assertDoesNotExist()
        compose.onNodeWithText("Sin productos").assertDoesNotExist()
        // Oferta: precio base tachado y precio final; sin rebaja, el precio con su unidad.
        compose.onNodeWithText("$ 2.000 c/u").assertExists()
        compose.onNodeWithText("$ 1.500 c/u").assertExists()
        compose.onNodeWithText("$ 1.000 / m²").assertExists()
    }

    @Test fun unProductoAbreSuPedidoYVolverRegresa() {
        Escenario.abrir()
        tocar("Tarjetas personales")
        compose.onNodeWithText("Hacer pedido").assertExists()
        compose.onNodeWithContentDescription("Volver").performClick(); compose.waitForIdle()
        compose.onNodeWithText("Catálogo").assertExists()
        compose.onNodeWithText("Hacer pedido").assertDoesNotExist()
    }

    @Test fun laBarraInferiorLlevaAPedidosYPerfil() {
        Escenario.abrir()
        tocar("Pedidos")
        compose.onNodeWithText("Mis pedidos").assertExists()
        tocar("Perfil")
        compose.onNodeWithText("Mis datos").assertExists()
        tocar("Inicio")
        compose.onNodeWithText("Catálogo").assertExists()
    }

    @Test fun unContactoQueNingunaAppAbreNoCierraLaApp() {
        Escenario.guardar("config", "grafica", mapOf("instagram" to "@tresdpm"))
        val activity = Escenario.abrir()
        // With checkActivities(true), startActivity throws when no activity resolves the intent,
        // which drives abrirEnlace into its toast branch.
        shadowOf(activity.application).checkActivities(true)
        tocar("@tresdpm")
        // The toast is shown and the catalog is still on screen.
        assertEquals("No se pudo abrir el enlace.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Catálogo").assertExists()
    }
}
