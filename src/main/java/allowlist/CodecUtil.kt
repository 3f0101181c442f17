package allowlist

object CodecUtil {
    /** True when the code point is in [9, 127) — valid for a decoded byte value. */
    fun isPrintable(code: Int): Boolean = code in 9..126

    /** True when every byte is a valid in-range byte (between ASCII 9 and 126). */
    fun isPrintableBytes(bytes: ByteArray): Boolean =
        bytes.all { isPrintable(it.toInt() and 0xFF) }

    /** Returns the numeric value of a hex digit (0..15), or -1 if not a hex digit. */
    fun hexValue(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> -1
    }
}
