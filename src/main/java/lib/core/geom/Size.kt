/*
 * A mutable pair of width and height, both zero by default.
 */
package lib.core.geom

class Size @JvmOverloads constructor(@JvmField var width: Float = 0f, @JvmField var height: Float = 0f) {
    override fun toString(): String = "Size($width, $height)"
}
