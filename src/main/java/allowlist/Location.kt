/*
 * Converts a character range of a text into zero-based line numbers, UTF-8 byte columns and the
 * character offsets bounding the covering lines. create makes one pass over the newline positions,
 * each ending a line: the start line is where startIdx lies in [lineStart, lineEnd), the end line
 * where endIdx lies in (lineStart, lineEnd].
 */
package allowlist

/** Represents a location in a text document */
class Location(
    val startLine: Int,
    val endLine: Int,
    val startColumn: Int,
    val endColumn: Int,
    val startOffset: Int,
    val endOffset: Int,
) {
    companion object Factory {
        /** [lineOffsets] holds the index of every '\n' in [text]; columns are counted in UTF-8 bytes. */
        fun create(lineOffsets: IntArray, text: String, startIdx: Int, endIdx: Int): Location {
            // With no newlines the whole text counts as one line ending at text.length.
            val lo = if (lineOffsets.isEmpty()) intArrayOf(text.length) else lineOffsets
            var startLine = 0; var endLine = 0
            var startCol = 0; var endCol = 0
            var startOffset = 0; var endOffset = 0
            var lineStart = 0
            var foundStart = false
            for ((lineNum, lineEnd) in lo.withIndex()) {
                if (lineStart <= startIdx && startIdx < lineEnd) {
                    foundStart = true
                    startLine = lineNum; endLine = lineNum
                    startCol = Utf8Counter.utf8RangeLength(text, lineStart, startIdx) + 1
                    startOffset = lineStart; endOffset = lineEnd
                }
                if (lineStart < endIdx && endIdx <= lineEnd) {
                    endLine = lineNum
                    endCol = Utf8Counter.utf8RangeLength(text, lineStart, endIdx)
                    endOffset = lineEnd
                }
                lineStart = lineEnd
            }
            // The match starts after the last newline: place it on the line past the last offset
            if (!foundStart) {
                startCol = Utf8Counter.utf8RangeLength(text, lineStart, startIdx) + 1
                endCol = Utf8Counter.utf8RangeLength(text, lineStart, endIdx)
                startLine = lo.size
                endLine = lo.size
                var deltaFromEnd = 0
                // Extend endOffset to the next '\n' or '\r' so it bounds the final line.
                while (endIdx + deltaFromEnd < text.length && text[endIdx + deltaFromEnd] != '\n' && text[endIdx + deltaFromEnd] != '\r') {
                    deltaFromEnd++
                }
                endOffset = endIdx + deltaFromEnd
            }
            return Location(startLine, endLine, startCol, endCol, startOffset, endOffset)
        }
    }
}
