/*
 * Pairs a material name with its recargo value, stored as a Double.
 */
package com.talretec.tresdpm

data class MaterialItem(val nombre: String, val recargo: Double)
