package com.talretec.tresdpm

// ---------- Etiquetas / conjuntos ----------

val ETIQUETAS_CAMPOS = mapOf(
    "archivo" to "Archivo de diseño",
    "logo" to "Logo / imágenes",
    "texto" to "Texto a imprimir",
    "colores" to "Colores principales",
    "colorLetra" to "Color de letra",
    "bordes" to "¿Lleva bordes?",
    "referencia" to "Foto de referencia",
    "fecha" to "Fecha límite",
    "instalacion" to "Lugar de instalación",
    "caras" to "Cantidad de caras",
    "acabado" to "Acabado (mate / brillo)"
)

val CAMPOS_IMAGEN = setOf("archivo", "logo", "referencia")
val CAMPOS_COLOR = setOf("colores", "colorLetra")

val PALETA = listOf(
    ColorOpc("Negro", 0xFF000000), ColorOpc("Blanco", 0xFFFFFFFF),
    ColorOpc("Rojo", 0xFFE30613), ColorOpc("Azul", 0xFF073852),
    ColorOpc("Celeste", 0xFF00A7DC), ColorOpc("Verde", 0xFF1F9D57),
    ColorOpc("Amarillo", 0xFFF2C200), ColorOpc("Naranja", 0xFFF07A00),
    ColorOpc("Violeta", 0xFF7B2FF7), ColorOpc("Rosa", 0xFFE1306C),
    ColorOpc("Gris", 0xFF8A8A8A), ColorOpc("Dorado", 0xFFC9A227),
    ColorOpc("Plateado", 0xFFBFC4C9)
)

/**
 * The linked map keeps insertion order, which is the order the states are listed in.
 */
val ESTADOS_PEDIDO = linkedMapOf(
    "pendiente_pago" to "Pendiente de seña",
    "sena_pagada" to "Seña pagada",
    "en_proceso" to "En proceso",
    "listo" to "Listo para retirar",
    "entregado" to "Entregado"
)

/**
 * Unknown state keys are shown as-is.
 */
fun nombreEstado(e: String) = ESTADOS_PEDIDO[e] ?: e

// ---------- Helpers matemáticos ----------

fun formatoPesos(n: Double): String = "$ " + "%,d".format(n.toLong()).replace(",", ".")

// Texto corto de precio para la galería (incluye unidad/m2 si corresponde)
fun Producto.precioTexto(): String = when (tipoCobro) {
    "m2" -> formatoPesos(precioBase) + " / m²"
    "unidad" -> formatoPesos(precioBase) + " c/u"
    else -> formatoPesos(precioBase)
}

// Precio final considerando oferta y descuento
fun precioFinal(p: Producto): Double {
    // The offer is used only when flagged and positive. It is not required to be below precioBase.
    var final = if (p.oferta && p.precioOferta != null && p.precioOferta > 0) p.precioOferta else p.precioBase
    // Outside 1..100 the discount is ignored. At 100 the price becomes 0. Example: 1000 at 20
    // gives 800.
    if (p.descuento in 1..100) final = final * (100 - p.descuento) / 100.0
    return final
}

/**
 * Unlike precioFinal, an offer counts here only when it is cheaper than precioBase.
 */
fun Producto.tieneRebaja(): Boolean =
    (oferta && precioOferta != null && precioOferta > 0 && precioOferta < precioBase) || descuento in 1..100

fun Producto.sufijoPrecio(): String = when (tipoCobro) {
    "m2" -> " / m²"
    "unidad" -> " c/u"
    else -> ""
}

// Precio final con unidad, para mostrar en galería / detalle
fun Producto.precioFinalTexto(): String = formatoPesos(precioFinal(this)) + sufijoPrecio()

// Precio base con unidad (tachado cuando hay rebaja)
fun Producto.precioBaseTexto(): String = formatoPesos(precioBase) + sufijoPrecio()

// ---------- Precio escalonado por cantidad ----------

// El tramo aplicable es el de mayor "desde" que sea ≤ la cantidad.
fun tramoAplicable(p: Producto, cantidad: Int): Escala? =
    p.escalas.filter { it.desde in 1..cantidad }.maxByOrNull { it.desde }

// Precio unitario (por unidad) para una cantidad, sin contar recargos.
// Compara la promo (precio final) con el tramo por cantidad y se queda con el menor,
// así un descuento por volumen nunca cobra MÁS que la promoción activa.
fun precioUnitario(p: Producto, cantidad: Int): Double {
    val conPromo = precioFinal(p)
    // With no tiers, or cantidad below 1, no tier applies and the promo price stands.
    val tramo = tramoAplicable(p, cantidad) ?: return conPromo
    // A "descuento" tier discounts precioBase, not the promo price. Unknown tier types fall back
    // to the promo.
    val porCantidad = when (tramo.tipo) {
        "fijo" -> tramo.valor
        "descuento" -> p.precioBase * (100 - tramo.valor) / 100.0
        else -> conPromo
    }
    // Whichever is cheaper wins. Example: base 1000, promo 800, 10% tier gives 900, so 800 is
    // charged.
    return minOf(conPromo, porCantidad)
}

// Unidad del producto: si no es "cm", las medidas se toman en metros.
fun areaM2(p: Producto, ancho: Double, alto: Double): Double {
    // Example: 100 × 200 cm is 20000 cm², which times 0.0001 is 2 m².
    val factor = if (p.medidaUnidad == "cm") 0.0001 else 1.0
    return ancho * alto * factor
}

// Total: precio unitario (promo o tramo por cantidad) por área (m2) o por unidad, más el recargo
fun calcularTotal(p: Producto, ancho: Double, alto: Double, cantidad: Int, recargo: Double): Double {
    // For m2, cantidad multiplies the area too. Example: 2 m² × 3 pieces at 500 gives 3000.
    val subtotal = if (p.tipoCobro == "m2") precioUnitario(p, cantidad) * areaM2(p, ancho, alto) * cantidad
    else precioUnitario(p, cantidad) * cantidad
    // recargo is added once, not per unit.
    return subtotal + recargo
}

// Monto de seña (en pesos) según la configuración del producto
fun calcularSena(total: Double, tipo: String, valor: Double): Double =
    if (tipo == "porcentaje") total * valor / 100.0 else valor
