/*
 * Plain JUnit tests, with no Robolectric, for the pricing functions: quantity tiers, offer price,
 * percentage discount, area in m², totals, deposit and price texts. The producto helper builds a
 * Producto that charges per unit at a base of 1000 in centimetres. It has two tiers: a fixed 950
 * from 5 units, and 15 % off from 10 units. Each assertion overrides only the fields it probes.
 */
package com.talretec.tresdpm

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reglas de precios de Modelos.kt: tramos, oferta, descuento, m² y seña. */
class ModelosTest {
    private fun producto(
        tipoCobro: String = "unidad", precioBase: Double = 1000.0, medidaUnidad: String = "cm",
        oferta: Boolean = false, precioOferta: Double? = null, descuento: Int = 0,
        escalas: List<Escala> = listOf(Escala(5, "fijo", 950.0), Escala(10, "descuento", 15.0))
    ) = Producto("p", "Lona", "", tipoCobro, precioBase, medidaUnidad, 0.0, 0.0, emptyList(), emptyList(), null, 0,
        null, null, false, oferta, descuento, precioOferta, escalas)

    @Test fun tramosPorCantidadContraOfertaYDescuento() {
        val p = producto()
        // 4 units reach no tier, so the base 1000 applies. 9 units pick the tier starting at 5,
        // not the one at 10.
        assertNull(tramoAplicable(p, 4))
        assertEquals(1000.0, precioUnitario(p, 4), 0.001)
        assertEquals(5, tramoAplicable(p, 9)!!.desde)
        assertEquals(950.0, precioUnitario(p, 9), 0.001)
        // 1000 minus 15 % = 850, with the percentage taken from the base price.
        assertEquals(850.0, precioUnitario(p, 10), 0.001)         // 15 % sobre el precio base
        // La oferta gana cuando es más barata que el tramo, y el tramo cuando lo es él.
        assertEquals(900.0, precioUnitario(producto(oferta = true, precioOferta = 900.0), 5), 0.001)
        // At 5 units the offer of 900 is cheaper than the 950 tier. At 10 units the 850 tier beats
        // the offer.
        assertEquals(850.0, precioUnitario(producto(oferta = true, precioOferta = 900.0), 10), 0.001)
        // El descuento se aplica sobre la oferta.
        assertEquals(810.0, precioFinal(producto(oferta = true, precioOferta = 900.0, descuento = 10)), 0.001)
        // With oferta false, precioOferta is ignored and the base 1000 stays.
        assertEquals(1000.0, precioFinal(producto(oferta = false, precioOferta = 900.0)), 0.001)
        assertTrue(producto(descuento = 20).tieneRebaja())
        // An offer above the base price does not count as a rebate, and neither does a discount
        // over 100.
        assertFalse(producto(oferta = true, precioOferta = 1200.0).tieneRebaja())
        assertFalse(producto(descuento = 101).tieneRebaja())
    }

    @Test fun medidasTotalYSena() {
        // In cm, 100 × 200 is 1 m × 2 m = 2 m².
        assertEquals(2.0, areaM2(producto(medidaUnidad = "cm"), 100.0, 200.0), 0.0001)
        assertEquals(6.0, areaM2(producto(medidaUnidad = "m"), 2.0, 3.0), 0.0001)
        // Charged per m²: 2 × 1 = 2 m² at 1000 gives 2000 per unit, × 3 = 6000, plus 500 once =
        // 6500.
        assertEquals(6500.0, calcularTotal(producto(tipoCobro = "m2", medidaUnidad = "m"), 2.0, 1.0, 3, 500.0), 0.001)
        // Charged per unit the measures play no part: 1000 × 3 + 500 = 3500.
        assertEquals(3500.0, calcularTotal(producto(), 2.0, 1.0, 3, 500.0), 0.001)
        // El total cobra el precio que ve el cliente: el tramo alcanzado o la oferta.
        assertEquals(5250.0, calcularTotal(producto(), 2.0, 1.0, 5, 500.0), 0.001)
        // The offer replaces the base: 2 m² × 900 × 3 = 5400, + 500 = 5900. 5 units × 950 + 500
        // gives the 5250 asserted above.
        assertEquals(5900.0, calcularTotal(producto(tipoCobro = "m2", medidaUnidad = "m", oferta = true, precioOferta = 900.0), 2.0, 1.0, 3, 500.0), 0.001)
        // porcentaje takes 30 % of 10000 = 3000, while monto uses 1500 as given.
        assertEquals(3000.0, calcularSena(10000.0, "porcentaje", 30.0), 0.001)
        assertEquals(1500.0, calcularSena(10000.0, "monto", 1500.0), 0.001)
    }

    @Test fun textosDePrecioYEstados() {
        // Pesos are shown with a dot every three digits and no decimals.
        assertEquals("$ 1.234.567", formatoPesos(1234567.0))
        assertEquals("$ 1.000 / m²", producto(tipoCobro = "m2").precioTexto())
        assertEquals("$ 1.000 c/u", producto().precioTexto())
        assertEquals("$ 1.000", producto(tipoCobro = "fijo").precioTexto())
        val rebajado = producto(oferta = true, precioOferta = 800.0)
        assertEquals("$ 1.000 c/u", rebajado.precioBaseTexto())
        assertEquals("$ 800 c/u", rebajado.precioFinalTexto())
        assertEquals("Seña pagada", nombreEstado("sena_pagada"))
        assertEquals("otro", nombreEstado("otro"))
    }
}
