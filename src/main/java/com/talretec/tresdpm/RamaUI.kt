/*
 * Immutable value holding an id, name, integer order and a list of SubUI groups.
 */
package com.talretec.tresdpm

data class RamaUI(
    val id: String,
    val nombre: String,
    val orden: Int,
    val subs: List<SubUI>
)
