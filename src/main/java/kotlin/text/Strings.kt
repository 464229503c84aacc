package kotlin.text

/**
 * Returns `true` if this string is empty or consists solely of whitespace characters.
 */
public fun CharSequence.isBlank(): Boolean = length == 0 || indices.all { this[it].isWhitespace() }

/** Returns {@code true} if this string starts with the specified [prefix], optionally ignoring character case. */
public fun String.startsWith(prefix: String, ignoreCase: Boolean = false): Boolean =
        if (!ignoreCase)
            (this as java.lang.String).startsWith(prefix)
        else
            this.regionMatches(0, prefix, 0, prefix.length, ignoreCase = true)

/**
 * Compares this string to the specified [other] string for equality.
 *
 * @param ignoreCase `true` to ignore character case when comparing strings. By default `false`.
 *
 * @return `true` if the strings are equal to each other, `false` otherwise.
 */
public fun String?.equals(other: String?, ignoreCase: Boolean = false): Boolean {
    // A null receiver equals only a null other.
    if (this == null) {
        return other == null
    }

    if (!ignoreCase) {
        // == on String compares contents, not identity.
        return this == other
    }

    // equalsIgnoreCase returns false for a null other. It compares the strings char by char,
    // ignoring case.
    return (this as java.lang.String).equalsIgnoreCase(other)
}

/**
 * Returns `true` if the given region of this string matches the given region of [other], optionally ignoring character case.
 */
public fun String.regionMatches(thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean =
        if (!ignoreCase)
            (this as java.lang.String).regionMatches(thisOffset, other, otherOffset, length)
        else
            (this as java.lang.String).regionMatches(ignoreCase, thisOffset, other, otherOffset, length)
