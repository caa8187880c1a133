package tensor

import kotlin.math.min

/**
 * Lightweight wrapper around a one-dimensional [FloatArray] that also
 * keeps track of its intended *shape*.
 *
 * Bundles the data and its shape together and offers helpers
 * (`computeSize`, `resize`, …).
 *
 * @property shape  Dimension sizes from outermost → innermost (row-major).
 */
class ShapedFloatArray(
    private var shape: IntArray

) {
    /**
     * Linear storage for the flattened tensor values.
     *
     * The property is public **getter / private setter** so callers can access the
     * raw `FloatArray` without creating copies while still enforcing that only
     * this class can reassign it (e.g., through [resize]).
     */
    var data: FloatArray
        private set

    /**
     * Total number of elements = product of all dimension sizes.
     *
     * Cached after each [resize] / construction so it is a cheap, O(1) lookup.
     */
    private var size = computeSize(shape)

    /**
     * Relies on size being declared above, since property initializers and init blocks run in
     * declaration order.
     */
    init {
        data = FloatArray(size)
    }

    companion object {
        private fun computeSize(shape: IntArray): Int {
            // Example: [2, 3, 4] gives 24; any zero dimension gives 0.
            if (shape.isEmpty()) throw UnsupportedOperationException("Empty array can't be reduced.")
            return shape.drop(1).fold(shape[0]) { acc, dim -> acc * dim }
        }
    }

    /**
     * Returns the length of `dim`-th axis.
     *
     * @param dim  Index in [0;rank), where 0 = outermost.
     */
    fun getDimension(dim: Int): Int = shape[dim]

    /**
     * Number of dimensions (rank) of the tensor.
     * i.e. length of the shape array.
     */
    val rank: Int
        get() = shape.size

    /**
     * Re-allocates the underlying `FloatArray` so that it matches [shape].
     * Existing elements are copied in row-major order up to the minimum common size; any additional space introduced by a larger shape is zero-filled.
     *
     * @param shape  The desired shape of the tensor after resizing.
     */
    fun resize(shape: IntArray) {
        this.shape = shape
        val newSize = computeSize(shape)
        val newData = FloatArray(newSize)

        // Copies a flat prefix, not per axis: [2, 3] to [2, 4] keeps 6 values, so old row 1 ends
        // up split across new rows 0 and 1.
        System.arraycopy(data, 0, newData, 0, min(size, newSize))

        data = newData
        // Updated only after the copy, which must still be bounded by the old length.
        size = newSize
    }
}
