/*
 * Tests two start-up conversions. The first turns a native location report into the shared event.
 * The second checks how setupSsl applies saved settings to the SSL system properties. For the
 * second, user.home is pointed at a temporary folder holding a settings file under the name
 * GlobalPrefUtils reads.
 */
import com.welvavex.unity.location.LocationEvent
import com.welvavex.unity.location.factory.toLocationEvent
import java.nio.file.Files
import java.util.GregorianCalendar
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class LocationAndSettingsTest {
    @Test
    fun `a native location report converts to the shared event with its time in milliseconds`() {
        val event = LocationEvent()
        // Month 0 is passed straight through, matching GregorianCalendar's zero-based months in
        // the expected value.
        event.timestamp.apply { year = 2026; month = 0; day = 2; hour = 3; minute = 4; second = 5; milliseconds = 6 }
        // The field is set by reflection, bypassing its access modifier.
        LocationEvent::class.java.getDeclaredField("latitude").apply { isAccessible = true }.setDouble(event, 47.5)
        val converted = event.toLocationEvent()
        // Expected value: the calendar's instant for those fields in the default time zone, plus
        // the 6 milliseconds.
        assertEquals(GregorianCalendar(2026, 0, 2, 3, 4, 5).timeInMillis + 6, converted.timestamp)
        assertEquals(47.5, converted.latitude)
    }

    @Test
    fun `saved trust store settings are applied at start, and an empty one clears the launch value`() {
        val home = Files.createTempDirectory("home")
        System.setProperty("user.home", home.toString())
        // The empty trustStore entry is the case under test. It should remove the value set at
        // launch rather than set it to empty.
        Files.writeString(home.resolve(".unity-field.properties"), "javax.net.ssl.trustStore=\njavax.net.ssl.trustStoreType=PKCS12\n")
        System.setProperty("javax.net.ssl.trustStore", "/launch/store")
        setupSsl()
        assertNull(System.getProperty("javax.net.ssl.trustStore"))
        assertEquals("PKCS12", System.getProperty("javax.net.ssl.trustStoreType"))
    }
}
