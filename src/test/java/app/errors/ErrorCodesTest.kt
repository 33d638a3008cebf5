/*
 * Checks that ErrorCodes maps indices 1 to 20 to distinct codes formatted as "[Error code N]
 * text", and that indices just outside that range throw NullPointerException.
 */
package app.errors

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ErrorCodesTest {
    @Test
    fun formatsEachIndexWithItsCodeAndText() {
        // Indices are not codes: index 1 gives 1000, index 8 gives 3000, index 20 gives 6010.
        assertEquals("[Error code 1000] Invalid API token", ErrorCodes.formatMessage(1))
        assertEquals("[Error code 3000] Missing attribute", ErrorCodes.formatMessage(8))
        assertEquals("[Error code 6010] SDK not ready", ErrorCodes.formatMessage(20))
        // Every index names its own code.
        assertEquals(20, (1..20).map { ErrorCodes.getErrorCode(it) }.toSet().size)
    }

    @Test
    fun anIndexOutsideOneToTwentyThrows() {
        assertThrows(NullPointerException::class.java) { ErrorCodes.formatMessage(0) }
        assertThrows(NullPointerException::class.java) { ErrorCodes.formatMessage(21) }
    }
}
