/*
 * Hosts the whole UI in one activity and picks the visible screen through a string state machine
 * in AppRoot. The activity keeps the promo id from the launching or a later intent in a shared
 * state, which AppRoot reads. On first composition AppRoot starts an update check and resolves the
 * session: no user leads to login, otherwise the loaded profile decides between completing data
 * and home. A required update overrides every screen. In home, a pending promo takes precedence
 * over the tabs and product views until onPromoConsumido clears it.
 */
package com.talretec.tresdpm

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Actividad única: muestra AppRoot; el extra `promoId` llega al tocar una promo enviada por push. */
class MainActivity : ComponentActivity() {
    /**
     * Kept outside composition so onNewIntent can change it while the activity runs; AppRoot reads
     * it as State, so a change recomposes the UI.
     */
    private val promoIdState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        promoIdState.value = intent?.getStringExtra("promoId")
        setContent { TresDPMTheme { AppRoot(promoIdState) { promoIdState.value = null } } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent without the extra leaves any pending promo in place instead of clearing it.
        intent.getStringExtra("promoId")?.let { promoIdState.value = it }
    }
}

private const val CARGANDO = "cargando"
private const val COMPLETAR = "completar"
private const val HOME = "home"
private const val LOGIN = "login"

@Composable
fun AppRoot(promoIdState: State<String?>, onPromoConsumido: () -> Unit) {
    var estado          by remember { mutableStateOf(CARGANDO) }
    var productoSel     by remember { mutableStateOf<Producto?>(null) }
    var irSeccion       by remember { mutableStateOf<String?>(null) }
    val promoId         by promoIdState
    var updateNecesario by remember { mutableStateOf(false) }
    var urlApk          by remember { mutableStateOf("") }

    // With no uid it goes to LOGIN without registering push; otherwise it shows the spinner until
    // the profile arrives, and only a Boolean true in perfilCompleto leads to HOME, while null
    // data or any other value leads to COMPLETAR.
    fun resolver() {
        val uid = ClienteRepo.uid()
        if (uid == null) { estado = LOGIN; return }
        PushRepo.registrar()
        estado = CARGANDO
        ClienteRepo.cargarCliente(uid) { datos ->
            estado = if (datos?.get("perfilCompleto") == true) HOME else COMPLETAR
        }
    }

    // Solo se ejecutan en la primera composición
    remember {
        // Runs once while AppRoot stays in composition; the callback writes state, which triggers
        // recomposition.
        ActualizacionRepo.verificar { necesita, url ->
            updateNecesario = necesita
            urlApk = url
        }
        true
    }
    remember { resolver(); true }

    // The early return hides every other screen while the update is required.
    if (updateNecesario) { ActualizacionScreen(urlApk); return }

    when (estado) {
        CARGANDO -> Box(Modifier.fillMaxSize().background(Navy), Alignment.Center) { CircularProgressIndicator(color = Cyan) }
        // After login the whole resolution runs again, including push registration and the profile
        // load.
        LOGIN    -> LoginScreen(onLogin = { resolver() })
        COMPLETAR -> CompletarDatosScreen(onListo = { estado = HOME })
        HOME -> {
            if (promoId != null) {
                BackHandler { onPromoConsumido() }
                // Choosing a section stores it and then clears the promo, so the tabs branch shows
                // and receives irSeccion; choosing a product clears the promo and opens
                // PedidoScreen.
                PromoScreen(promoId!!, onPromoConsumido, { sec -> irSeccion = sec; onPromoConsumido() }, { prod ->
                    onPromoConsumido(); productoSel = prod
                })
            } else {
                // Back is only intercepted while a product is open, so it closes the order view
                // first.
                BackHandler(enabled = productoSel != null) { productoSel = null }
                // Opening a product slides it in from the full width on the right while home
                // shifts a quarter width left; closing mirrors this.
                AnimatedContent(
                    targetState = productoSel,
                    transitionSpec = {
                        if (targetState != null)
                            slideInHorizontally(spring(stiffness = Spring.StiffnessMediumLow)) { it } + fadeIn() togetherWith
                            slideOutHorizontally(spring(stiffness = Spring.StiffnessMediumLow)) { -it/4 } + fadeOut()
                        else
                            slideInHorizontally(spring(stiffness = Spring.StiffnessMediumLow)) { -it/4 } + fadeIn() togetherWith
                            slideOutHorizontally(spring(stiffness = Spring.StiffnessMediumLow)) { it } + fadeOut()
                    },
                    label = "homePedido"
                ) { sel ->
                    if (sel != null) {
                        PedidoScreen(sel, { productoSel = null }, { productoSel = null })
                    } else {
                        PrincipalConTabs({ p -> productoSel = p }, {
                            ClienteRepo.cerrarSesion(); estado = LOGIN
                        }, irSeccion, { irSeccion = null })
                    }
                }
            }
        }
    }
}
