/*
 * Renders the composed content in a test host, clicks West twice, then checks the counter text and
 * that the alert dialog flag was set.
 */
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class Main4Test {
    @Test
    fun `each West click counts and dims the window`() = runComposeUiTest {
        setContent { ComposeContent() }
        onNodeWithText("West").performClick()
        onNodeWithText("West").performClick()
        onNodeWithText("WestClicks: 2").assertExists()
        assertTrue(openAlertDialog.value)
    }
}
