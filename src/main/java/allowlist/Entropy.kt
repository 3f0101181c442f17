package allowlist

import kotlin.math.ln

object Entropy {
    private val LOG2: Double = ln(2.0)

    /** Shannon entropy in bits per unit. */
    fun entropy(value: String): Double {
        if (value.isEmpty()) {
            return 0.0
        }
        val frequencies = HashMap<Int, Int>()
        // Counts are per code point. The divisor comes from Utf8Counter.utf8Length rather than the
        // code point count.
        value.codePoints().forEach { codePoint ->
            frequencies.merge(codePoint, 1, Int::plus)
        }
        val base = 1.0 / Utf8Counter.utf8Length(value)
        var result = 0.0
        for (count in frequencies.values) {
            val probability = count * base
            // Dividing by ln 2 converts to bits: "ab" gives 1.0.
            result -= probability * (ln(probability) / LOG2)
        }
        return result
    }
}
