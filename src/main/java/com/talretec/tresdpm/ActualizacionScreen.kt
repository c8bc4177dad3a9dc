/*
 * Shows a full-screen notice that the installed version must be updated before the app can be
 * used: logo, a title, an explanation and one button. It keeps no state. The button hands `url` to
 * abrirEnlace. If no app can open the link, abrirEnlace shows a toast and this screen stays as it
 * is.
 */
package com.talretec.tresdpm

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Aviso de versión vieja: la app no sigue hasta instalar la nueva desde `url`.
@Composable
fun ActualizacionScreen(url: String) {
    // Read here, during composition, because the onClick lambda runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxSize().background(Navy).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painter = painterResource(R.drawable.logo), contentDescription = null,
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(20.dp)))
        Spacer(Modifier.height(20.dp))
        Text("Hay una nueva versión", color = Blanco, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // Centered because the message may wrap on narrow screens. Its 28 dp bottom padding is the
        // only gap between the text and the button.
        Text("Para seguir usando la app tenés que actualizarla.", color = GrisTexto, fontSize = 14.sp,
            textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp, bottom = 28.dp))
        // The only action on the screen. It calls abrirEnlace with `url` exactly as received.
        Button(
            onClick = { abrirEnlace(context, url) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Cyan, contentColor = Blanco)
        ) {
            Text("Actualizar", fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}
