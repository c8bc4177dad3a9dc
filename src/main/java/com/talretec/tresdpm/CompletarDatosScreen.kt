/*
 * Shows a scrollable form where a signed-in client enters name, phone, locality and birth date,
 * then stores them under their uid through ClienteRepo and calls onListo once the store reports
 * success. Each field lives in remembered Compose state. The birth date can only be set through
 * the dialog opened by abrirCalendario, which writes it back as a year-month-day string. Saving
 * first checks that all four fields are non-blank, then disables the button while
 * ClienteRepo.guardarCliente runs. Its callback re-enables the button and either continues or
 * shows a retry toast.
 */
package com.talretec.tresdpm

import android.app.DatePickerDialog
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Formulario para completar los datos del cliente y guardarlos en su perfil.
@Composable
fun CompletarDatosScreen(onListo: () -> Unit) {
    val context = LocalContext.current
    // May be null; the name prefill and the email entry in the saved map then both fall back to an
    // empty string.
    val user = ClienteRepo.usuarioActual()
    // Prefilled once from the account's display name; remember keeps the user's edits across
    // recompositions instead of resetting them to that name.
    var nombre by remember { mutableStateOf(user?.displayName ?: "") }
    var telefono by remember { mutableStateOf("") }
    var localidad by remember { mutableStateOf("") }
    var nacimiento by remember { mutableStateOf("") } // "1995-03-20"
    // True only between starting a save and its callback; it disables the save button and swaps
    // its label for a spinner, so a second tap cannot send a duplicate write.
    var guardando by remember { mutableStateOf(false) }

    // Built on each composition and shared by all four text fields so they look alike.
    val coloresCampo = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Blanco,
        unfocusedTextColor = Blanco,
        focusedBorderColor = Cyan,
        unfocusedBorderColor = GrisTexto,
        focusedLabelColor = Cyan,
        unfocusedLabelColor = GrisTexto,
        cursorColor = Cyan
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Navy)
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Completá tus datos", color = Blanco, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "Los necesitamos para contactarte por tu pedido.",
            color = GrisTexto,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 24.dp)
        )

        OutlinedTextField(
            value = nombre, onValueChange = { nombre = it },
            label = { Text("Nombre y apellido") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(), colors = coloresCampo
        )
        Spacer(Modifier.height(14.dp))

        OutlinedTextField(
            value = telefono, onValueChange = { telefono = it },
            label = { Text("Celular") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            modifier = Modifier.fillMaxWidth(), colors = coloresCampo
        )
        Spacer(Modifier.height(14.dp))

        OutlinedTextField(
            value = localidad, onValueChange = { localidad = it },
            label = { Text("Localidad") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(), colors = coloresCampo
        )
        Spacer(Modifier.height(14.dp))

        // Fecha de nacimiento: solo desde el calendario.
        OutlinedTextField(
            value = nacimiento, onValueChange = { /* se completa desde el calendario */ },
            readOnly = true,
            label = { Text("Fecha de nacimiento") },
            placeholder = { Text("Tocá para elegir") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(), colors = coloresCampo
        )
        // The only way to set nacimiento, since the field above is read-only and ignores typed
        // input.
        Button(
            onClick = { abrirCalendario(context) { nacimiento = it } },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(containerColor = NavyDark, contentColor = Cyan)
        ) {
            Text(if (nacimiento.isEmpty()) "Elegir fecha" else "Cambiar fecha")
        }

        Spacer(Modifier.height(28.dp))

        // All four fields must be non-blank, and whitespace-only input counts as blank, so a
        // telefono of two spaces leads to the toast below rather than a save.
        Button(
            onClick = {
                if (nombre.isNotBlank() && telefono.isNotBlank() && localidad.isNotBlank() && nacimiento.isNotBlank()) {
                    // With no uid the handler returns before guardando is set, so nothing is saved
                    // and no message is shown.
                    val uid = ClienteRepo.uid() ?: return@Button
                    guardando = true
                    // Text fields are trimmed before saving; nacimiento is not, as it only ever
                    // comes from the picker's fixed format. perfilCompleto is always written as
                    // true.
                    val datos = mapOf(
                        "nombre" to nombre.trim(),
                        "telefono" to telefono.trim(),
                        "localidad" to localidad.trim(),
                        "nacimiento" to nacimiento,
                        "email" to (user?.email ?: ""),
                        "perfilCompleto" to true
                    )
                    // The callback resets guardando on both outcomes, so after a failure the
                    // button is enabled again for another try.
                    ClienteRepo.guardarCliente(uid, datos) { ok ->
                        guardando = false
                        if (ok) onListo() else Toast.makeText(context, "No se pudo guardar. Reintentá.", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context, "Completá todos los datos.", Toast.LENGTH_SHORT).show()
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            enabled = !guardando,
            colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Blanco)
        ) {
            // The spinner replaces the label only while guardando is true, which is also when the
            // button is disabled.
            if (guardando) CircularProgressIndicator(modifier = Modifier.height(20.dp), color = Blanco, strokeWidth = 2.dp)
            else Text("Guardar y continuar", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Opens the platform date picker starting at 1 January 1995 and reports the chosen day as a
 * zero-padded year-month-day string.
 */
private fun abrirCalendario(context: Context, onPick: (String) -> Unit) {
    // DatePickerDialog months run from 0 to 11, hence m + 1: picking 20 March 1995 gives y=1995,
    // m=2, d=20 and the string 1995-03-20.
    val dlg = DatePickerDialog(
        context, { _, y, m, d -> onPick(String.format("%04d-%02d-%02d", y, m + 1, d)) },
        1995, 0, 1
    )
    // Caps selection at the current moment, so a birth date cannot lie in the future.
    dlg.datePicker.maxDate = System.currentTimeMillis()
    dlg.show()
}
