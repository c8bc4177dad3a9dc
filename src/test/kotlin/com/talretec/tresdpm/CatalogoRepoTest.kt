/*
 * Checks how CatalogoRepo reads products and promos from data written through Escenario. Inactive
 * or nameless entries must be left out, results must follow orden, and invalid materials and price
 * scales must be dropped. Each test starts from cleared collections.
 */
package com.talretec.tresdpm

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Lectura del catálogo desde Firestore: lo inactivo y lo inválido queda afuera, todo en orden. */
@RunWith(RobolectricTestRunner::class)
class CatalogoRepoTest {
    @Before fun limpiar() = Escenario.limpiar()

    /**
     * Turns a callback loader into a returned value. It runs the load, then idles the main looper
     * so that callbacks posted there have run. If the callback never fires, r stays null.
     */
    private fun <T> cargar(carga: ((T) -> Unit) -> Unit): T {
        var r: Any? = null
        carga { r = it }
        shadowOf(Looper.getMainLooper()).idle()
        @Suppress("UNCHECKED_CAST") return r as T
    }

    @Test fun productosVisiblesConMaterialesYEscalasValidos() {
        // The expected result keeps only the material with a non-blank name. It keeps only the two
        // scales that have a tipo and a non-zero value, returned sorted by desde: 2, then 10.
        Escenario.guardar("productos", "b", mapOf("nombre" to "Banner", "orden" to 2,
            "materiales" to listOf(mapOf("nombre" to " ", "recargo" to 10), mapOf("nombre" to "Front", "recargo" to 100)),
            "escalas" to listOf(mapOf("desde" to 10, "tipo" to "descuento", "valor" to 5), mapOf("desde" to 0, "valor" to 5),
                mapOf("desde" to 3, "valor" to 0), mapOf("desde" to 2, "tipo" to "fijo", "valor" to 90))))
        Escenario.guardar("productos", "a", mapOf("nombre" to "Afiche", "orden" to 1))
        Escenario.guardar("productos", "x", mapOf("nombre" to "Inactivo", "activo" to false))
        // Has no nombre, so it is expected to be left out, like the inactive one.
        Escenario.guardar("productos", "y", mapOf("precioBase" to 10))

        val lista = cargar(CatalogoRepo::cargarProductos)
        assertEquals(listOf("Afiche", "Banner"), lista.map { it.nombre })
        val banner = lista[1]
        assertEquals(listOf(MaterialItem("Front", 100.0)), banner.materiales)
        assertEquals(listOf(Escala(2, "fijo", 90.0), Escala(10, "descuento", 5.0)), banner.escalas)
        // A product with no tipoCobro or medidaUnidad is expected to read as "fijo" and "cm".
        assertEquals(listOf("fijo", "cm"), listOf(lista[0].tipoCobro, lista[0].medidaUnidad))
        // An inactive product is not returned even when looked up directly by id.
        assertEquals(null, cargar<Producto?> { CatalogoRepo.cargarProducto("x", it) })
        assertEquals("Afiche", cargar<Producto?> { CatalogoRepo.cargarProducto("a", it) }?.nombre)
    }

    @Test fun promosActivasEnOrden() {
        Escenario.guardar("promos", "p2", mapOf("titulo" to "Segunda", "orden" to 2))
        Escenario.guardar("promos", "p1", mapOf("titulo" to "Primera", "orden" to 1, "productoId" to "a"))
        Escenario.guardar("promos", "p0", mapOf("titulo" to "Vencida", "activo" to false))
        assertEquals(listOf("Primera", "Segunda"), cargar(CatalogoRepo::cargarPromos).map { it.titulo })
        assertEquals("a", cargar<Promo?> { CatalogoRepo.cargarPromo("p1", it) }?.productoId)
        // An unknown id yields null.
        assertEquals(null, cargar<Promo?> { CatalogoRepo.cargarPromo("nada", it) })
    }
}
