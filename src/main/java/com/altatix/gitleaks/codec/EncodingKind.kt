package com.altatix.gitleaks.codec

/** The encodings the decoder knows, as one bitmask bit each. */
enum class EncodingKind(val bit: Int, val label: String) {
    /**
     * Each bit is a distinct power of two, so kinds combine freely with bitwise or.
     */
    PERCENT(1, "percent"),
    UNICODE(2, "unicode"),
    HEX(4, "hex"),
    BASE64(8, "base64"),
    ;

    companion object {
        /** Expand a bitmask to the encodings it sets, in declaration order. */
        fun fromMask(mask: Int): List<EncodingKind> = entries.filter { mask and it.bit != 0 }
    }
}
