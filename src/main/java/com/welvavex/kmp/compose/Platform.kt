package com.welvavex.kmp.compose

import javafx.scene.Node
import javax.swing.JComponent

fun isWindows(): Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)

/** Hides the on-screen keyboard of the platform. */
interface KeyboardDelegate {
    fun hide()
}

/** A keyboard delegate for platforms with no on-screen keyboard. */
open class NoOpKeyboardDelegate : KeyboardDelegate {
    override fun hide() {}
}

/** Holds the keyboard delegate in place; the app installs the platform's at start. */
object KeyboardDelegateHolder {
    private var delegate: KeyboardDelegate = NoOpKeyboardDelegate()

    fun setDelegate(keyboardDelegate: KeyboardDelegate) {
        delegate = keyboardDelegate
    }

    fun hide() = delegate.hide()
}

/** The desktop views that the shared screens show through Swing. */
interface DesktopKmpUtilInterface {
    /** A panel that shows the sign-in page; completion gets the authorization code, or "error". */
    fun launchWebView(authorizeUrl: String, completion: (String) -> Unit): JComponent

    /** Hands the map panel and its map node to the callback once they are built. */
    fun launchMapView(callback: (JComponent, Node) -> Unit)
}
