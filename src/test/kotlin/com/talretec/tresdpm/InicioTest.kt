/*
 * Drives MainActivity under Robolectric through a Compose rule, covering the sign-in screen,
 * sign-up with profile completion, a wrong password, a complete client going straight to the
 * catalog with its push token stored, and the forced-update prompt. Each test starts with
 * Escenario.limpiar. It then seeds data through Escenario and launches the activity with
 * Escenario.abrir. Results are read from the latest toast via ShadowToast and from stored
 * documents via Escenario.doc.
 */
package com.talretec.tresdpm

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Arranque, ingreso, completar datos y registro push, a través de MainActivity. */
@RunWith(RobolectricTestRunner::class)
class InicioTest {
    /**
     * createEmptyComposeRule starts no activity of its own, so it attaches to the one each test
     * launches with Escenario.abrir.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun limpiar() = Escenario.limpiar()

    /**
     * Waits for idle after each click, so work posted to the main looper (such as Task listeners)
     * has run before the next assertion.
     */
    private fun tocar(texto: String) { compose.onNodeWithText(texto).performClick(); compose.waitForIdle() }
    private fun escribir(campo: String, valor: String) = compose.onNodeWithText(campo).performTextInput(valor)

    @Test fun cuentaNuevaCompletaSusDatosYLlegaAlInicio() {
        Escenario.abrir()
        compose.onNodeWithText("Ingresá a tu cuenta").assertExists()
        // With both fields empty, the expected validation toast appears and the login screen
        // stays.
        tocar("Ingresar")
        assertEquals("Completá email y contraseña.", ShadowToast.getTextOfLatestToast())

        escribir("Email", "nueva@tresdpm.com"); escribir("Contraseña", "secreto1")
        tocar("Crear cuenta")
        compose.onNodeWithText("Completá tus datos").assertExists()
        tocar("Guardar y continuar")
        assertEquals("Completá todos los datos.", ShadowToast.getTextOfLatestToast())

        escribir("Nombre y apellido", "Ana Gómez"); escribir("Celular", "3415550000"); escribir("Localidad", "Rosario")
        tocar("Elegir fecha")
        // The date button opens a platform DatePickerDialog rather than a Compose node, so it is
        // reached through ShadowDialog.
        val calendario = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based: month 4 is May, which is why the field then reads
        // 1990-05-03.
        calendario.updateDate(1990, 4, 3)
        calendario.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles the main looper so the positive-button callback updates the field before Compose
        // is queried.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("1990-05-03").assertExists()
        tocar("Guardar y continuar")
        compose.onNodeWithText("Catálogo").assertExists()

        // The profile document is keyed by the signed-in uid, so ClienteRepo.uid() is expected to
        // be non-null after sign-up.
        val cliente = Escenario.doc("clientes", ClienteRepo.uid()!!)!!
        assertEquals(true, cliente["perfilCompleto"])
        assertEquals(listOf("Ana Gómez", "3415550000", "Rosario", "1990-05-03", "nueva@tresdpm.com"),
            listOf("nombre", "telefono", "localidad", "nacimiento", "email").map { cliente[it] })
    }

    @Test fun claveIncorrectaNoIngresa() {
        // Creates the account and then signs out, so it exists but nobody is signed in at launch.
        Escenario.cuentaNueva("ana@tresdpm.com", "secreto1")
        ClienteRepo.cerrarSesion()
        Escenario.abrir()
        escribir("Email", "ana@tresdpm.com"); escribir("Contraseña", "otra-clave")
        tocar("Ingresar")
        assertEquals("Email o contraseña incorrectos.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Ingresá a tu cuenta").assertExists()
    }

    @Test fun clienteCompletoVaDirectoAlInicioYGuardaSuTokenPush() {
        val uid = Escenario.clienteCompleto()
        Escenario.abrir()
        compose.waitForIdle()
        compose.onNodeWithText("Catálogo").assertExists()
        // The stored fcmToken must equal the token FirebaseMessaging returns, which shows the app
        // saves it when a complete client opens the app.
        assertEquals(FirebaseMessaging.getInstance().token.result, Escenario.doc("clientes", uid)!!["fcmToken"])
        assertEquals(true, Escenario.doc("clientes", uid)!!["perfilCompleto"])
    }

    @Test fun versionViejaPideActualizar() {
        // For the prompt to appear, the app's own version has to be below this minVersion of 2.
        Escenario.guardar("config", "grafica", mapOf("minVersion" to 2, "urlApk" to "https://tresdpm.com/app.apk"))
        val activity = Escenario.abrir()
        compose.onNodeWithText("Hay una nueva versión").assertExists()
        tocar("Actualizar")
        val abierto = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        assertEquals("https://tresdpm.com/app.apk", abierto.dataString)
    }

    @Test fun unaUrlDeActualizacionQueNingunaAppAbreNoCierraLaApp() {
        // The URL has no scheme. checkActivities(true) makes Robolectric throw
        // ActivityNotFoundException when no activity resolves an intent, and the app is expected
        // to show a toast instead of crashing.
        Escenario.guardar("config", "grafica", mapOf("minVersion" to 2, "urlApk" to "tresdpm.com/app.apk"))
        val activity = Escenario.abrir()
        shadowOf(activity.application).checkActivities(true)
        tocar("Actualizar")
        assertEquals("No se pudo abrir el enlace.", ShadowToast.getTextOfLatestToast())
    }
}
