package rs.lib.mp

class Range(@JvmField var min: Float, @JvmField var max: Float) {
    fun contains(value: Float): Boolean = value in min..max

    override fun toString(): String = "Range($min, $max)"
}
