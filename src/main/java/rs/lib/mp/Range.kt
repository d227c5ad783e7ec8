/*
 * A mutable pair of float bounds, min and max, printed as Range(min, max).
 */
package rs.lib.mp

class Range(@JvmField var min: Float, @JvmField var max: Float) {
    override fun toString(): String = "Range($min, $max)"
}
