package com.altatix.gitleaks.codec

/**
 * A pair of offsets (start and end), used to track the position of a substring
 * within a string. When indexing into a string, we can compute the substring
 * using: string[span.start:span.end].
 */
data class Span(val start: Int, val end: Int) {

    /**
     * Componentwise difference, start from start and end from end: [5,9] sub [2,4] is [3,5].
     */
    fun sub(other: Span): Span = Span(start - other.start, end - other.end)

    /**
     * Componentwise sum, undoing sub: [3,5] add [2,4] is [5,9].
     */
    fun add(other: Span): Span = Span(start + other.start, end + other.end)

    /** Whether two spans overlap at all (inclusive of touching endpoints). */
    fun overlaps(other: Span): Boolean = other.start <= end && other.end >= start

    /** Whether [other] lies completely within this span. */
    fun contains(other: Span): Boolean = start <= other.start && other.end <= end

    /** Find the portion of [other] that lies outside of this span. */
    fun overflow(other: Span): Span = merge(other).sub(this)

    /** Find the smallest span that contains both this span and [other]. */
    fun merge(other: Span): Span = Span(minOf(start, other.start), maxOf(end, other.end))

    override fun toString(): String = "[$start,$end]"
}
