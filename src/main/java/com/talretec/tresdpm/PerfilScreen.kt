/*
 * Shows an editable client profile that loads the stored client record once, lets the user edit
 * contact fields and pick a birth date, then saves or logs out. Values from
 * ClienteRepo.cargarCliente are copied into local Compose state, edited through text fields and a
 * date dialog, and written back through ClienteRepo.guardarCliente. A spinner covers the form
 * until the load callback sets cargado. The birth date becomes locked once it is loaded non-blank
 * or saved successfully, after which the picker button is replaced by a notice.
 */
package com.talretec.tresdpm

import android.app.DatePickerDialog
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Perfil editable del cliente: datos personales, guardado y cierre de sesión. */
@Composable
fun PerfilScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    // Read on every recomposition; supplies the displayName fallback for the name and the email
    // that is shown and saved.
    val user = ClienteRepo.usuarioActual()
    // Stays false until the load callback runs, so the form is never shown with empty placeholder
    // values.
    var cargado by remember { mutableStateOf(false) }
    var nombre by remember { mutableStateOf("") }
    var telefono by remember { mutableStateOf("") }
    var localidad by remember { mutableStateOf("") }
    var direccion by remember { mutableStateOf("") }
    var nacimiento by remember { mutableStateOf("") }
    // Decides between the "Elegir fecha" button and the read-only notice; it is set only after a
    // load or a successful save, never by picking a date.
    var nacimientoFijo by remember { mutableStateOf(false) }
    var guardando by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once per time this screen enters composition. If there is no
    // uid it exits before calling the repo, cargado stays false, and only the spinner is shown.
    LaunchedEffect(Unit) {
        val uid = ClienteRepo.uid() ?: return@LaunchedEffect
        ClienteRepo.cargarCliente(uid) { d ->
            nombre = (d?.get("nombre") as? String) ?: user?.displayName ?: ""
            telefono = (d?.get("telefono") as? String) ?: ""
            localidad = (d?.get("localidad") as? String) ?: ""
            direccion = (d?.get("direccionLocal") as? String) ?: ""
            nacimiento = (d?.get("nacimiento") as? String) ?: ""
            // Reads the value assigned just above, so a record that already has a birth date opens
            // with the picker hidden.
            nacimientoFijo = nacimiento.isNotBlank()
            cargado = true
        }
    }

    fun guardar() {
        // The flag blocks a second save while one is pending; it is cleared only inside the save
        // callback.
        if (guardando) return
        val uid = ClienteRepo.uid() ?: return
        guardando = true
        // Text fields are trimmed before saving. The birth date is stored as is because it only
        // comes from the record or the picker's yyyy-MM-dd string. Every save also writes the auth
        // email and perfilCompleto = true.
        val datos = mapOf(
            "nombre" to nombre.trim(),
            "telefono" to telefono.trim(),
            "localidad" to localidad.trim(),
            "nacimiento" to nacimiento,
            "direccionLocal" to direccion.trim(),
            "email" to (user?.email ?: ""),
            "perfilCompleto" to true
        )
        ClienteRepo.guardarCliente(uid, datos) { ok ->
            guardando = false
            // The date is locked only when the write succeeded, so after a failure the user can
            // still change it and retry.
            if (ok && nacimiento.isNotBlank()) nacimientoFijo = true
            Toast.makeText(context, if (ok) "Datos guardados." else "No se pudo guardar.", Toast.LENGTH_SHORT).show()
        }
    }

    fun abrirCalendario() {
        // The picker's month is zero-based, hence m + 1. For example, picking 5 March 1990 gives
        // y=1990, m=2, d=5, which becomes "1990-03-05". The dialog opens on 1 January 1995 (month
        // 0).
        val dlg = DatePickerDialog(context, { _, y, m, d ->
            nacimiento = "%04d-%02d-%02d".format(y, m + 1, d)
        }, 1995, 0, 1)
        // Limits the selectable dates to today or earlier.
        dlg.datePicker.maxDate = System.currentTimeMillis()
        dlg.show()
    }

    // A single color set is shared by all five text fields.
    val colores = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Blanco, unfocusedTextColor = Blanco,
        cursorColor = Cyan, focusedBorderColor = Cyan,
        unfocusedBorderColor = GrisTexto,
        focusedLabelColor = Cyan, unfocusedLabelColor = GrisTexto
    )

    FondoTech {
        // The early return leaves the FondoTech content after drawing only the spinner, so nothing
        // below is composed until loading finishes.
        if (!cargado) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Cyan)
            }
            return@FondoTech
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.size(8.dp))
            // Cabecera
            Column(
                modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(22.dp)).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(painter = painterResource(R.drawable.logo), contentDescription = null,
                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)))
                Spacer(Modifier.size(12.dp))
                // Uses the same state as the name field, so the header updates as the user types
                // and shows "Cliente" while the name is blank.
                Text(if (nombre.isBlank()) "Cliente" else nombre, color = Blanco, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)
                Text(user?.email ?: "", color = GrisTexto, fontSize = 13.sp)
            }
            Spacer(Modifier.size(16.dp))
            // Campos editables
            Column(modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(22.dp)).padding(18.dp)) {
                Text("Mis datos", color = Blanco, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.size(12.dp))
                OutlinedTextField(value = nombre, onValueChange = { nombre = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Nombre") },
                    singleLine = true, colors = colores)
                Spacer(Modifier.size(10.dp))
                OutlinedTextField(value = telefono, onValueChange = { telefono = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Teléfono (WhatsApp)") },
                    singleLine = true, colors = colores)
                Spacer(Modifier.size(10.dp))
                OutlinedTextField(value = localidad, onValueChange = { localidad = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Localidad") },
                    singleLine = true, colors = colores)
                Spacer(Modifier.size(10.dp))
                OutlinedTextField(value = direccion, onValueChange = { direccion = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text("Dirección del local") },
                    singleLine = true, colors = colores)
                Spacer(Modifier.size(10.dp))
                // Typing is ignored here; the value changes only through abrirCalendario.
                OutlinedTextField(value = nacimiento, onValueChange = {}, readOnly = true,
                    modifier = Modifier.fillMaxWidth(), label = { Text("Nacimiento") },
                    singleLine = true, colors = colores)
                // Once nacimientoFijo is true, the button that opens the calendar is no longer
                // composed, so the date cannot be changed from this screen.
                if (!nacimientoFijo) {
                    Box(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .glass(RoundedCornerShape(10.dp)).bounceClick { abrirCalendario() }
                            .padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) { Text("Elegir fecha", color = Cyan, fontSize = 14.sp) }
                } else {
                    Text("La fecha de nacimiento no se puede modificar.", color = GrisTexto,
                        fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                }
            }
            Spacer(Modifier.size(16.dp))
            Box(
                modifier = Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(14.dp))
                    .background(Cyan).bounceClick { guardar() },
                contentAlignment = Alignment.Center
            ) {
                // The spinner replaces the label while a save is pending. Taps still reach
                // guardar, which returns early.
                if (guardando) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Blanco, strokeWidth = 2.dp)
                else Text("Guardar cambios", color = Blanco, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.size(12.dp))
            // Hands logout to the caller without saving any pending edits.
            Box(
                modifier = Modifier.fillMaxWidth().height(50.dp).glass(RoundedCornerShape(14.dp)).bounceClick { onLogout() },
                contentAlignment = Alignment.Center
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Filled.Logout, null, tint = Rojo)
                    Spacer(Modifier.size(8.dp))
                    Text("Cerrar sesión", color = Rojo, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                }
            }
            // Espacio inferior
            Spacer(Modifier.size(110.dp))
        }
    }
}
