package com.draletro.einstein.data

/**
 * Numbers as words for hint and overview sentences, and elapsed times for the history pages.
 */
object Numbers {
    private val counts = arrayOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
        "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen", "twenty")
    private val ordinals = arrayOf("zeroth", "first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth",
        "ninth", "tenth", "eleventh", "twelfth", "thirteenth", "fourteenth", "fifteenth", "sixteenth", "seventeenth",
        "eighteenth", "nineteenth", "twentieth")

    /** A count in words, as in "There are four ..."; numbers past twenty stay in digits. */
    fun number(n: Int): String = if (n in counts.indices) counts[n] else n.toString()

    /** An ordinal, as in "the third ..."; the last of count positions reads "last". */
    fun position(n: Int, count: Int): String = when {
        n == count && n > 1 -> "last"
        n in ordinals.indices -> ordinals[n]
        else -> "${n}th"
    }

    /** Elapsed seconds as m:ss, or h:mm:ss from an hour on. */
    fun secondsToTime(seconds: Long): String {
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%d:%02d", m, s)
    }
}
