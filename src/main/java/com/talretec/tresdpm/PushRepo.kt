package com.talretec.tresdpm

import com.google.firebase.messaging.FirebaseMessaging

/** Registro del dispositivo para recibir las promos por push. */
object PushRepo {
    /** Guarda el token de mensajería en `clientes/{uid}` del cliente logueado. */
    fun registrar() {
        val uid = ClienteRepo.uid() ?: return
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token -> ClienteRepo.guardarCliente(uid, mapOf("fcmToken" to token)) {} }
    }
}
