/*
 * Shows the app after login as three screens chosen by an integer tab index, with a floating
 * bottom bar that changes that index. PrincipalConTabs owns the index as remembered state.
 * BarraInferior reads it to mark the active item and writes it back through onTab. Each ItemNav
 * derives its icon scale and colour only from whether it is active. A non-null seccionInicial
 * forces index 0, so the home screen receives it together with onSeccionConsumida.
 */
package com.talretec.tresdpm

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// App principal tras el login: Home / Mis pedidos / Perfil, con barra inferior.
@Composable
fun PrincipalConTabs(
    onProductoClick: (Producto) -> Unit,
    onLogout: () -> Unit,
    seccionInicial: String? = null,
    onSeccionConsumida: () -> Unit = {}
) {
    // Index 0 is Inicio, 1 is Pedidos, and any other value is Perfil. The bar only ever writes 0,
    // 1 or 2. Plain remember keeps the index across recompositions but not across configuration
    // changes, so a rotation returns to Inicio.
    var tab by remember { mutableIntStateOf(0) }
    // Una sección pedida lleva a Inicio, que es quien la recibe.
    LaunchedEffect(seccionInicial) { if (seccionInicial != null) tab = 0 }

    // Box stacks its children in order, so the bar, declared after AnimatedContent, is drawn over
    // the screen content rather than beside it.
    Box(Modifier.fillMaxSize()) {
        // Fundido entre pestañas, sin rebote.
        AnimatedContent(
            targetState = tab,
            transitionSpec = {
                fadeIn(
                    spring(
                        dampingRatio = Spring.DampingRatioNoBouncy,
                        stiffness = Spring.StiffnessMedium),
                    initialAlpha = 0f) togetherWith
                    fadeOut()
            },
            label = "tabs"
        ) { t ->
            when (t) {
                // The effect above is keyed on seccionInicial, so it re-runs only when the value
                // changes. A value that stays the same does not pull the user back to Inicio after
                // they leave it.
                0 -> HomeScreen(onProductoClick, seccionInicial, onSeccionConsumida)
                // Any index other than 0 or 1 falls through to Perfil.
                1 -> MisPedidosScreen()
                else -> PerfilScreen(onLogout)
            }
        }
        // Barra inferior flotante y cristalina sobre el contenido.
        BarraInferior(
            actual = tab,
            onTab = { tab = it },
            modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 24.dp, vertical = 18.dp)
        )
    }
}

@Composable
private fun BarraInferior(actual: Int, onTab: (Int) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .glass(shape = RoundedCornerShape(28.dp))
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // These indexes must match the branches in PrincipalConTabs. Changing one side alone pairs
        // a label with the wrong screen.
        ItemNav(Icons.Filled.Home, "Inicio", actual == 0) { onTab(0) }
        ItemNav(Icons.AutoMirrored.Filled.ReceiptLong, "Pedidos", actual == 1) { onTab(1) }
        ItemNav(Icons.Filled.Person, "Perfil", actual == 2) { onTab(2) }
    }
}

/**
 * When the selection moves, for example from 0 to 1, the old item springs back to 1f while the new
 * one grows toward 1.15f. The bouncy spring briefly overshoots both targets.
 */
@Composable
private fun ItemNav(icon: ImageVector, label: String, activo: Boolean, onClick: () -> Unit) {
    // El icono se escala con rebote al activarse.
    val escala by animateFloatAsState(
        targetValue = if (activo) 1.15f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
        label = "navScale"
    )
    Column(
        Modifier.bounceClick(onClick).padding(horizontal = 16.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The scale modifier enlarges only what is drawn, not the 24dp layout size, so the growing
        // icon never pushes the label or neighbouring items.
        Icon(
            icon, contentDescription = label, Modifier.size(24.dp).scale(escala),
            tint = if (activo) Cyan else GrisTexto
        )
        Spacer(Modifier.size(2.dp))
        Text(label, color = if (activo) Cyan else GrisTexto, fontSize = 11.sp)
    }
}
