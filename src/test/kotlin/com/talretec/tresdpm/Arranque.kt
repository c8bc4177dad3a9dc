/*
 * Starts MainActivity under Robolectric on a 360×640 dp screen with native graphics. It draws the
 * window's decor view into a bitmap, saves it as a PNG and prints every text in the Compose
 * semantics tree. It asserts nothing.
 */
package com.talretec.tresdpm

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Arranque de la app (no es un test): abre MainActivity bajo Robolectric, guarda la primera pantalla
 * en target/arranque.png e imprime sus textos. Se corre con `mvn -B test -Dtest=Arranque`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class Arranque {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun arrancar() {
        // setup() drives the activity to resumed. waitForIdle lets composition settle before
        // drawing.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.waitForIdle()
        val raiz = activity.window.decorView
        val bmp = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(bmp))
        File("target/arranque.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Pantalla guardada en target/arranque.png (${bmp.width}x${bmp.height}). Textos:")
        // The unmerged tree lists each Text node separately. A node's Text property is a list,
        // hence the flatMap.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println("  $it") }
    }
}
