/*
 * Maps a 1-based day number to its name, so pos 1 reads names[0].
 */
package com.calbevex.guardian

internal class DayLetterLabel(private val names: List<String>) : (Int) -> CharSequence {
    // Day numbers start at 1
    override fun invoke(pos: Int): CharSequence {
        return names[pos - 1]
    }
}
