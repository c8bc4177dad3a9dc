/*
 * Checks the Pedidos and Perfil tabs for a client created by Escenario.clienteCompleto in setup.
 * The pedido helper writes orders straight into the pedidos collection before the activity opens.
 * The tab is then checked for row order, filtering by owner, state labels, and formatted measures
 * and amounts. The profile test edits two fields, saves, reads the stored document back, and then
 * signs out.
 */
package com.talretec.tresdpm

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.util.Date

/** Pestañas Pedidos y Perfil del cliente logueado. */
@RunWith(RobolectricTestRunner::class)
class MisPedidosYPerfilTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var uid: String

    @Before fun preparar() {
        Escenario.limpiar()
        uid = Escenario.clienteCompleto()
    }

    private fun tocar(texto: String) { compose.onNodeWithText(texto).performClick(); compose.waitForIdle() }
    /**
     * dia counts days since the epoch at 86_400_000 ms per day, so dia 300 falls after dia 200.
     * Only the relative order matters to these tests.
     */
    private fun pedido(id: String, cliente: String, producto: String, estado: String, dia: Long) =
        Escenario.guardar("pedidos", id, mapOf("clienteUid" to cliente, "productoNombre" to producto, "estado" to estado,
            "total" to 12000, "sena" to 6000, "cantidad" to 2, "ancho" to 1.5, "alto" to 2, "medidaUnidad" to "m",
            "creado" to Timestamp(Date(dia * 86_400_000L))))

    @Test fun misPedidosDelMasNuevoAlMasViejo() {
        pedido("a", uid, "Lona vieja", "entregado", 100)
        pedido("b", uid, "Vinilo nuevo", "sena_pagada", 300)
        pedido("c", uid, "Tarjetas del medio", "en_proceso", 200)
        // This order belongs to uid otro, so it must not be listed, even though its day 400 would
        // otherwise put it first.
        pedido("d", "otro", "Pedido ajeno", "listo", 400)
        Escenario.abrir()
        tocar("Pedidos")
        // Reads the top edge of each title in the expected newest-first order (days 300, 200,
        // 100). If rows are in that order the tops increase, so the list equals its sorted copy.
        val orden = listOf("Vinilo nuevo", "Tarjetas del medio", "Lona vieja")
            .map { compose.onNodeWithText(it).getBoundsInRoot().top }
        assertEquals(orden.sorted(), orden)
        listOf("Seña pagada", "En proceso", "Entregado").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Pedido ajeno").assertDoesNotExist()
        // All three own orders share the helper's values, hence a count of 3. The text shows ancho
        // 1.5 and alto 2 as "1.5 x 2 m".
        compose.onAllNodesWithText("Medidas: 1.5 x 2 m").assertCountEquals(3)
        // The amounts 12000 and 6000 are shown with a dot as the thousands separator.
        compose.onAllNodesWithText("Total: $ 12.000 · Seña: $ 6.000").assertCountEquals(3)
    }

    @Test fun sinPedidos() {
        Escenario.abrir()
        tocar("Pedidos")
        compose.onNodeWithText("Todavía no hiciste pedidos.").assertExists()
    }

    @Test fun perfilGuardaCambiosYCierraSesion() {
        Escenario.abrir()
        tocar("Perfil")
        compose.onNodeWithText("La fecha de nacimiento no se puede modificar.").assertExists()
        // The birth date is read-only in the profile, so no date picker button is offered.
        compose.onNodeWithText("Elegir fecha").assertDoesNotExist()
        // performTextReplacement overwrites the prefilled value, whereas performTextInput would
        // append to it.
        compose.onNodeWithText("Dirección del local").performTextReplacement("Mitre 500")
        compose.onNodeWithText("Localidad").performTextReplacement("Funes")
        tocar("Guardar cambios")
        assertEquals("Datos guardados.", ShadowToast.getTextOfLatestToast())
        val cliente = Escenario.doc("clientes", uid)!!
        // The edited fields are stored, while nacimiento and nombre keep the values they already
        // had.
        assertEquals(listOf("Funes", "Mitre 500", "1990-05-03", "Ana Gómez"),
            listOf("localidad", "direccionLocal", "nacimiento", "nombre").map { cliente[it] })

        tocar("Cerrar sesión")
        compose.onNodeWithText("Ingresá a tu cuenta").assertExists()
        assertNull(ClienteRepo.uid())
        // Signing out clears the uid but leaves the stored profile untouched, with perfilCompleto
        // still true.
        assertTrue(Escenario.doc("clientes", uid)!!["perfilCompleto"] == true)
    }
}
