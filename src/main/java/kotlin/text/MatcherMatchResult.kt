/*
 * Wraps a java.util.regex.Matcher so that one found match can be read as a Kotlin MatchResult with
 * its range, value and groups. The matcher's state is copied into a snapshot at construction, and
 * each property reads from that snapshot. next() moves on by searching the same matcher again,
 * from the end of this match, through findNext, which returns null once no match is left.
 */
package kotlin.text

import java.util.regex.Matcher
import kotlin.collections.AbstractCollection
import kotlin.collections.AbstractList

/**
 * The `MatchResult` that describes a single result of matching a regular expression against an input string.
 */
private class MatcherMatchResult(private val matcher: Matcher, private val input: CharSequence) : MatchResult {

    /**
     * toMatchResult gives a result that later find calls don't change, so this object keeps its
     * values after next() reuses the shared matcher.
     */
    private val matchResult: java.util.regex.MatchResult = matcher.toMatchResult()

    override val range: IntRange
        get() = matchResult.range()

    override val value: String
        get() = matchResult.group()

    /**
     * One entry a group, group 0 first; a group that took no part in the match is "".
     */
    override val groupValues: List<String>
        get() = object : AbstractList<String>() {
            // Equal to the group count plus one, because group 0, the whole match, is counted too.
            override val size: Int
                get() = groups.size

            override fun get(index: Int): String = matchResult.group(index) ?: ""
        }

    override val groups: MatchGroupCollection = object : AbstractCollection<MatchGroup?>(), MatchGroupCollection {
        override val size: Int
            get() = matchResult.groupCount() + 1

        // Always false, because group 0 is always present.
        override fun isEmpty(): Boolean = false

        override fun get(index: Int): MatchGroup? {
            // For a group that took no part in the match, Java reports start -1, so the range
            // check below turns that group into null.
            val range = matchResult.range(index)
            if (range.start < 0) {
                return null
            }

            return MatchGroup(matchResult.group(index), range)
        }

        override fun iterator(): Iterator<MatchGroup?> {
            // Builds the iterator lazily over the indices 0 to size-1, so groups are only looked
            // up as they are iterated.
            return this.indices.asSequence().map { this[it] }.iterator()
        }
    }

    override fun next(): MatchResult? {
        // After an empty match the search moves on by one so that it doesn't find the same spot
        // again. An empty match at 3..3 gives 4, and a match at 2..5 gives 5.
        val nextIndex = matchResult.end() + if (matchResult.end() == matchResult.start()) 1 else 0
        // For an empty match at the end of a 5-character input, nextIndex is 6, which is greater
        // than 5, so iteration ends.
        if (nextIndex > input.length) {
            return null
        }

        return matcher.findNext(nextIndex, input)
    }
}

private fun java.util.regex.MatchResult.range(): IntRange = start() until end()

/**
 * start and end of a group are end-exclusive, so until gives the matching IntRange.
 */
private fun java.util.regex.MatchResult.range(groupIndex: Int): IntRange = start(groupIndex) until end(groupIndex)

/**
 * Searches again from [from]; null when nothing more matches.
 */
private fun Matcher.findNext(from: Int, input: CharSequence): MatchResult? {
    // find(from) resets the matcher before searching from that index, and a new result wraps the
    // same matcher and input.
    return if (!find(from)) null else MatcherMatchResult(this, input)
}
