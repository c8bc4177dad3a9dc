/*
 * Test fixture. It clears and writes the Firestore collections the app reads, creates and signs in
 * accounts through FirebaseAuth, and launches MainActivity. Its reads take `.result` right away,
 * so they rely on each task being complete when it is returned.
 */
package com.talretec.tresdpm

import android.content.Intent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import org.robolectric.Robolectric
import java.util.UUID

/** Datos de prueba, escritos con las mismas llamadas de Firebase (stand-ins de stubs/) que usa la app. */
object Escenario {
    /**
     * A getter, so every use asks FirebaseFirestore.getInstance() again.
     */
    private val db get() = FirebaseFirestore.getInstance()

    /** Base vacía, sin sesión y sin respuesta para el cobro. */
    fun limpiar() {
        // Signing out and clearing the crearPreferenciaPago handler means no test inherits a
        // session or a payment response.
        FirebaseAuth.getInstance().signOut()
        FirebaseFunctions.getInstance("southamerica-east1").setHandlerForTest("crearPreferenciaPago", null)
        // Deletes every document in each listed collection. Collections not listed here keep their
        // data.
        listOf("clientes", "config", "categorias", "productos", "promos", "pedidos").forEach { c ->
            docs(c).forEach { db.collection(c).document(it.id).delete() }
        }
    }

    /**
     * set replaces the whole document with `datos`.
     */
    fun guardar(col: String, id: String, datos: Map<String, Any?>) { db.collection(col).document(id).set(datos) }
    /**
     * Null when the document does not exist.
     */
    fun doc(col: String, id: String): Map<String, Any>? = db.collection(col).document(id).get().result.data
    fun docs(col: String): List<DocumentSnapshot> = db.collection(col).get().result.documents

    /** Cuenta nueva, ya logueada; devuelve su uid. */
    fun cuentaNueva(email: String = "c${UUID.randomUUID()}@tresdpm.com", clave: String = "secreto1"): String =
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, clave).result.user!!.uid

    /** Cliente logueado con el perfil completo. */
    fun clienteCompleto(extra: Map<String, Any?> = emptyMap()): String = cuentaNueva().also { uid ->
        guardar("clientes", uid, mapOf("nombre" to "Ana Gómez", "telefono" to "3415550000",
            "localidad" to "Rosario", "nacimiento" to "1990-05-03", "perfilCompleto" to true) + extra)
    }

    /** Catálogo de la gráfica: dos ramas con productos (una con subcategorías), una vacía, y la seña al 50 %. */
    fun catalogo() {
        // Deposit rule: 50 percent.
        guardar("config", "grafica", mapOf("sena" to mapOf("tipo" to "porcentaje", "valor" to 50)))
        // The top-level categories are Cartelería (1), Impresiones (2) and Sin productos (3). They
        // are saved out of order, so the tests prove the sorting by orden.
        guardar("categorias", "imp", mapOf("nombre" to "Impresiones", "orden" to 2))
        guardar("categorias", "cart", mapOf("nombre" to "Cartelería", "orden" to 1))
        // Sub-categories of cart: Vinilos (1) before Lonas (2), the reverse of the order they are
        // saved in.
        guardar("categorias", "lonas", mapOf("nombre" to "Lonas", "padre" to "cart", "orden" to 2))
        guardar("categorias", "vinilos", mapOf("nombre" to "Vinilos", "padre" to "cart", "orden" to 1))
        guardar("categorias", "vacia", mapOf("nombre" to "Sin productos", "orden" to 3))
        // The one product with materials, fields and price scales. It renders as "$ 1.000 / m²".
        guardar("productos", "lona", mapOf("nombre" to "Lona impresa", "tipoCobro" to "m2", "precioBase" to 1000,
            "medidaUnidad" to "cm", "categoriaId" to "lonas", "categoriaMadreId" to "cart", "orden" to 1,
            "materiales" to listOf(mapOf("nombre" to "Lona front", "recargo" to 0), mapOf("nombre" to "Lona blackout", "recargo" to 500)),
            "campos" to listOf("texto", "colores", "bordes", "logo"),
            "escalas" to listOf(mapOf("desde" to 10, "tipo" to "descuento", "valor" to 10), mapOf("desde" to 5, "tipo" to "fijo", "valor" to 950))))
        // On offer at 1500 against a base of 2000, which gives the struck-through price pair.
        guardar("productos", "vinilo", mapOf("nombre" to "Vinilo de corte", "tipoCobro" to "unidad", "precioBase" to 2000,
            "oferta" to true, "precioOferta" to 1500, "categoriaId" to "vinilos", "categoriaMadreId" to "cart", "orden" to 2))
        // Has no categoriaId, so it is one of Impresiones' own products and appears in its unnamed
        // sub-branch.
        guardar("productos", "tarjetas", mapOf("nombre" to "Tarjetas personales", "tipoCobro" to "unidad",
            "precioBase" to 5000, "categoriaMadreId" to "imp", "orden" to 3))
        guardar("productos", "muestra", mapOf("nombre" to "Muestra sin cargo", "tipoCobro" to "fijo",
            "precioBase" to 0, "categoriaMadreId" to "imp", "orden" to 4))
        // Inactive, so it must not appear anywhere.
        guardar("productos", "viejo", mapOf("nombre" to "Producto discontinuado", "activo" to false,
            "precioBase" to 10, "categoriaMadreId" to "imp"))
    }

    /**
     * The optional intent lets a test start the activity with specific extras or data. setup()
     * drives the activity to resumed.
     */
    fun abrir(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}
