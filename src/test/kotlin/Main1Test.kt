/*
 * Starts the main entry point in a real window and drives it with a screen robot, so it needs a
 * display. It waits for the content pane to hold two panels, clicks to raise a third with a
 * compose panel on top, then clicks the middle to take it off. Finally it checks that showDialog
 * and hideDialog add and remove a panel the same way.
 */
import androidx.compose.ui.awt.ComposePanel
import java.awt.Robot
import java.awt.event.InputEvent
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Main1Test {
    /**
     * Any exception while the window is not yet built counts as zero panels.
     */
    private fun panels(): Int = runCatching { swingContainer; jFrame.contentPane.componentCount }.getOrDefault(0)

    /** Clicks where the content pane's point (x, y) is on the screen, until the panel count is reached. */
    private fun clickUntil(x: Int, y: Int, count: Int) = waitFor {
        val origin = jFrame.contentPane.locationOnScreen
        Robot().apply {
            mouseMove(origin.x + x, origin.y + y)
            mousePress(InputEvent.BUTTON1_DOWN_MASK)
            mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
        }
        // Gives the UI time to react before counting, since waitFor repeats the click until the
        // count matches.
        Thread.sleep(300)
        panels() == count
    }

    @Test
    fun `the dialog lays over the compose panel and the map, and its button and hideDialog take it off`() {
        Class.forName("Main1Kt").getMethod("main").invoke(null)
        waitFor { panels() == 2 }

        clickUntil(30, 22, 3)
        var top: Any? = null
        SwingUtilities.invokeAndWait { top = jFrame.contentPane.getComponent(0) }
        assertTrue(top is ComposePanel)
        clickUntil(jFrame.contentPane.width / 2, jFrame.contentPane.height / 2, 2)

        showDialog()
        waitFor { panels() == 3 }
        hideDialog()
        waitFor { panels() == 2 }
    }
}
