/*
 * Supplies the search keyboard keys for each mode; each list opens with a label for the other
 * mode, and keysFor returns the list for a given mode.
 */
package com.dordeno.unitvpro

object SearchKeyboardKeys {
    val letters: List<String> = listOf("123") + ('A'..'Z').map { it.toString() }

    val numbers: List<String> = listOf(
        "ABC",
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
        "-", ".", ":", "/", "@", "#",
        "+", "*", "?", "!", "(", ")",
        "[", "]", "_", "'"
    )

    fun keysFor(mode: SearchKeyboardMode): List<String> = when (mode) {
        SearchKeyboardMode.LETTERS -> letters
        SearchKeyboardMode.NUMBERS -> numbers
    }
}
