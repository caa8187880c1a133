/*
 * Checks that ShapedFloatArray keeps its flat data prefix across resizes, zero-fills any growth,
 * and refuses a shape of rank zero.
 */
package tensor

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ShapedFloatArrayTest {
    @Test
    fun resizeKeepsTheFlatPrefixAndZeroFills() {
        val array = ShapedFloatArray(intArrayOf(2, 3))
        assertEquals(2, array.rank)
        assertEquals(3, array.getDimension(1))
        for (i in 0 until 6) array.data[i] = i + 1f

        // Going from 2x3 to 2x4 keeps flat positions, not rows: row 1 now reads 5, 6, 0, 0.
        array.resize(intArrayOf(2, 4))
        assertArrayEquals(floatArrayOf(1f, 2f, 3f, 4f, 5f, 6f, 0f, 0f), array.data, 0f)
        assertEquals(4, array.getDimension(1))

        // Shrinking to [3] keeps the first three values and drops the rank to 1.
        array.resize(intArrayOf(3))
        assertArrayEquals(floatArrayOf(1f, 2f, 3f), array.data, 0f)
        assertEquals(1, array.rank)
    }

    @Test
    fun emptyShapeThrows() {
        assertThrows(UnsupportedOperationException::class.java) { ShapedFloatArray(intArrayOf()) }
        assertThrows(UnsupportedOperationException::class.java) { ShapedFloatArray(intArrayOf(1)).resize(intArrayOf()) }
    }
}
