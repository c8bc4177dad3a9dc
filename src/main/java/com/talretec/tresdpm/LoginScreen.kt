/*
 * Signs a user in, or creates an account, with email and password through FirebaseAuth, then hands
 * control to onLogin. Three remembered state values hold the typed email, the password and an
 * enviando flag. Both buttons call the local entrar function, which checks the fields, picks the
 * sign-in or create call and leaves it to the task's listeners to clear the flag. While enviando
 * is true, the main button is disabled and shows a spinner instead of its label.
 */
package com.talretec.tresdpm

import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.auth.FirebaseAuth

// Ingreso con email y contraseña (o alta de una cuenta nueva) por Firebase Auth.
@Composable
fun LoginScreen(onLogin: () -> Unit) {
    // Read once here so the Toasts inside entrar and inside its task listeners have a Context to
    // use.
    val context = LocalContext.current
    var email by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    // True from the moment a request starts until one of its listeners runs; it drives the main
    // button's enabled state and its spinner.
    var enviando by remember { mutableStateOf(false) }

    // One color set shared by both fields so they look the same on the navy background.
    val coloresCampo = OutlinedTextFieldDefaults.colors(
        focusedTextColor = Blanco,
        unfocusedTextColor = Blanco,
        focusedBorderColor = Cyan,
        unfocusedBorderColor = GrisTexto,
        focusedLabelColor = Cyan,
        unfocusedLabelColor = GrisTexto,
        cursorColor = Cyan
    )

    // crear chooses the call: true creates an account, false signs in. Only the email is trimmed,
    // so a leading or trailing space in it is dropped, while spaces in the password are sent as
    // typed. A password made only of spaces still counts as blank and stops at the check below.
    fun entrar(crear: Boolean) {
        // The Crear cuenta TextButton is not disabled while a request runs, so this early return
        // is what keeps a second tap from starting another request.
        if (enviando) return
        if (email.isBlank() || clave.isBlank()) {
            Toast.makeText(context, "Completá email y contraseña.", Toast.LENGTH_SHORT).show(); return
        }
        // Set before the task starts so the next recomposition disables Ingresar and shows the
        // spinner.
        enviando = true
        val auth = FirebaseAuth.getInstance()
        val tarea = if (crear) auth.createUserWithEmailAndPassword(email.trim(), clave)
        else auth.signInWithEmailAndPassword(email.trim(), clave)
        // Both listeners clear enviando, so the buttons work again after either outcome; onLogin
        // runs only on success.
        tarea.addOnSuccessListener { enviando = false; onLogin() }
            .addOnFailureListener {
                enviando = false
                Toast.makeText(context,
                    if (crear) "No se pudo crear la cuenta." else "Email o contraseña incorrectos.",
                    Toast.LENGTH_SHORT).show()
            }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Navy)
            .verticalScroll(rememberScrollState())
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(R.drawable.logo), contentDescription = null,
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(20.dp)))
        Spacer(Modifier.height(16.dp))
        Text("Ingresá a tu cuenta", color = Blanco, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = email, onValueChange = { email = it },
            label = { Text("Email") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(), colors = coloresCampo
        )
        Spacer(Modifier.height(14.dp))
        OutlinedTextField(
            value = clave, onValueChange = { clave = it },
            label = { Text("Contraseña") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(), colors = coloresCampo
        )
        Spacer(Modifier.height(28.dp))

        Button(
            onClick = { entrar(crear = false) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            enabled = !enviando,
            colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Blanco)
        ) {
            // The spinner takes the label's place for as long as enviando is true.
            if (enviando) CircularProgressIndicator(modifier = Modifier.height(20.dp), color = Blanco, strokeWidth = 2.dp)
            else Text("Ingresar", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
        TextButton(onClick = { entrar(crear = true) }, modifier = Modifier.padding(top = 8.dp)) {
            Text("Crear cuenta", color = Cyan, fontSize = 15.sp)
        }
    }
}
