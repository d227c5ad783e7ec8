package rs.lib.util

import kotlin.math.abs

object MathUtil {
    const val EPSILON = 0.0001f

    /** Maps value from [inMin, inMax] onto [outMin, outMax], clamped to the output range. */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        if (inMax == inMin) return outMin
        var k = (value - inMin) / (inMax - inMin)
        if (k < 0) k = 0f
        if (k > 1) k = 1f
        return outMin + k * (outMax - outMin)
    }

    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = NumberUtil.equal(a, b)
}

object NumberUtil {
    /** Equal within MathUtil.EPSILON; two NaNs are equal. */
    @JvmStatic
    fun equal(a: Float, b: Float): Boolean = (a.isNaN() && b.isNaN()) || abs(a - b) < MathUtil.EPSILON

    @JvmStatic
    fun equal(a: Int, b: Int): Boolean = a == b
}

object RsUtil {
    @JvmStatic
    fun equal(a: Any?, b: Any?): Boolean = a == b
}

object TextUtil {
    private val POSTCODE = Regex("^(?=.*\\d)[A-Za-z0-9][A-Za-z0-9 -]{1,9}$")

    /** True for a text that looks like a postal code: 2-10 letters/digits/spaces/dashes with a digit. */
    fun isPostcode(text: String?): Boolean = text != null && POSTCODE.matches(text.trim())
}
