package kotlin.text

import java.util.regex.Matcher
import kotlin.collections.AbstractCollection

/**
 * The `MatchResult` that describes a single result of matching a regular expression against an input string.
 */
private class MatcherMatchResult(private val matcher: Matcher, private val input: CharSequence) : MatchResult {

    /**
     * Snapshot taken now, so groups stay valid after next() moves the shared matcher on.
     */
    private val matchResult: java.util.regex.MatchResult = matcher.toMatchResult()

    override val groups: MatchGroupCollection = object : AbstractCollection<MatchGroup?>(), MatchGroupCollection {
        // groupCount() leaves out group 0, the whole match. For (a)(b) it is 2, giving size 3.
        override val size: Int
            get() = matchResult.groupCount() + 1

        override fun isEmpty(): Boolean = false

        override fun get(index: Int): MatchGroup? {
            val range = matchResult.range(index)
            if (range.start < 0) {
                return null
            }

            return MatchGroup(matchResult.group(index), range)
        }

        override fun iterator(): Iterator<MatchGroup?> {
            return this.indices.asSequence().map { this[it] }.iterator()
        }
    }

    override fun next(): MatchResult? {
        // After an empty match, step one past it, or the search would find the same empty spot
        // forever. For example, 3..3 resumes at 4.
        val nextIndex = matchResult.end() + if (matchResult.end() == matchResult.start()) 1 else 0
        if (nextIndex > input.length) {
            return null
        }

        return matcher.findNext(nextIndex, input)
    }
}
