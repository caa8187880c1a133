/*
 * Checks that SmiTypeSerializer writes SmiType as its bare numeric id, with PRESSURE as 2 and 3
 * read as GOAL_THREAT, and rejects 99 with SerializationException.
 */
package widget

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SmiTypeSerializerTest {
    @Test
    fun writesAndReadsTheNumericIdAndRefusesAnUnknownOne() {
        assertEquals("2", Json.encodeToString(SmiTypeSerializer, SmiType.PRESSURE))
        assertEquals(SmiType.GOAL_THREAT, Json.decodeFromString(SmiTypeSerializer, "3"))
        assertThrows(SerializationException::class.java) { Json.decodeFromString(SmiTypeSerializer, "99") }
    }
}
