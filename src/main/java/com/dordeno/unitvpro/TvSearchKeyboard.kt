/*
 * Draws an on-screen keyboard into a GridLayout for D-pad use and edits the EditText directly, so
 * the system soft keyboard stays hidden. Any change of state (letters versus numbers, lowercase
 * versus uppercase) clears the grid and rebuilds every key through render, then puts focus back on
 * the key that was pressed. Key clicks insert or delete at the input's current selection, and the
 * "Concluir" key calls done.
 */
package com.dordeno.unitvpro

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView

class TvSearchKeyboard(
    private val grid: GridLayout,
    private val input: EditText,
    private val done: () -> Unit,
) {
    /**
     * Both flags are read only inside render, so changing either one takes effect only after
     * another render call.
     */
    private var numbers = false
    private var uppercase = false

    init {
        input.showSoftInputOnFocus = false
        render()
    }

    fun focusFirst() {
        // Posted so the request runs after the grid has laid out its children. If the grid has no
        // keys, the null child is ignored.
        grid.post { grid.getChildAt(0)?.requestFocusFromTouch() }
    }

    private fun render(restore: String? = null) {
        grid.removeAllViews()
        // The bottom row fills all 13 columns as 2 + 9 + 2: the two toggle keys on either side of
        // the space key.
        grid.columnCount = 13
        // The letters (after the "123" key) and the symbols not on the rows below come from
        // SearchKeyboardKeys.
        val letters = SearchKeyboardKeys.keysFor(SearchKeyboardMode.LETTERS).drop(1).map { it.lowercase() }
        val symbols = SearchKeyboardKeys.keysFor(SearchKeyboardMode.NUMBERS).takeLast(7)
        val letterRows = listOf(
            letters.subList(0, 10) + listOf("/", "\\", "\u232b"),
            letters.subList(10, 19) + listOf(".", ":", "Concluir"),
            letters.subList(19, 26) + listOf(",", "?", "\u21e7", "Limpar"),
        )
        val numberRows = listOf(
            listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0", "/", "\\", "\u232b"),
            listOf("@", "#", "$", "%", "&", "*", "-", "+", "=", ".", ":", "Concluir"),
            symbols + listOf(",", "?", "\u21e7", "Limpar"),
        )
        val rows = (if (numbers) numberRows else letterRows) + listOf(
            listOf(if (numbers) "ABC" else "123", "Espaço", if (numbers) "ABC" else "123")
        )
        // Holds the first key whose label equals restore. Both toggle keys share one label, so
        // after a mode switch focus lands on the left one.
        var firstRestoredKey: TextView? = null
        rows.forEachIndexed { rowIndex, row ->
            var column = 0
            row.forEach { label ->
                val span = when (label) {
                    "Espaço" -> 9
                    "Concluir", "Limpar", "123", "ABC" -> 2
                    else -> 1
                }
                val key = TextView(grid.context).apply {
                    id = View.generateViewId()
                    // Single-character labels are uppercased when uppercase is set. Longer labels
                    // such as "ABC" keep their case and, being over 2 characters, get the smaller
                    // 15 text size.
                    text = if (label.length == 1 && uppercase) label.uppercase() else label
                    textSize = if (label.length > 2) 15f else 19f
                    setTextColor(Color.WHITE)
                    setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    isFocusable = true
                    isClickable = true
                    setBackgroundResource(R.drawable.bg_search_key)
                    contentDescription = when (label) {
                        "\u232b" -> "Apagar letra"
                        "\u21e7" -> "Maiúsculas e minúsculas"
                        else -> text
                    }
                }
                // Width 0 with a weight equal to the span lets keys stretch to share the row.
                // Height is 36dp and each margin is 1dp, but never less than 1px.
                val params = GridLayout.LayoutParams(
                    GridLayout.spec(rowIndex),
                    GridLayout.spec(column, span, span.toFloat()),
                ).apply {
                    width = 0
                    height = (36f * grid.context.resources.displayMetrics.density).toInt()
                    val gap = (1f * grid.context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
                    setMargins(gap, gap, gap, gap)
                }
                key.layoutParams = params
                // Pressing up on the top row moves focus to the input field.
                if (rowIndex == 0) key.nextFocusUpId = input.id
                key.setOnClickListener {
                    when (label) {
                        "\u232b" -> {
                            // A selection index of -1 becomes 0, and end is never before start.
                            // With a selection, the selected text is removed. Otherwise one code
                            // point before the cursor is deleted, so a surrogate pair is removed
                            // as a whole.
                            val start = input.selectionStart.coerceAtLeast(0)
                            val end = input.selectionEnd.coerceAtLeast(start)
                            if (end > start) {
                                input.text.delete(start, end)
                            } else if (start > 0) {
                                val before = Character.offsetByCodePoints(input.text, start, -1)
                                input.text.delete(before, start)
                            }
                        }
                        "Limpar" -> input.text.clear()
                        "\u21e7" -> {
                            uppercase = !uppercase
                            render(restore = "\u21e7")
                        }
                        "123", "ABC" -> {
                            // restore is set to the toggle's label in the new mode. Going from
                            // letters to numbers the label becomes "ABC", so focus stays on the
                            // toggle key.
                            val wasNumbers = numbers
                            numbers = !numbers
                            render(restore = if (wasNumbers) "123" else "ABC")
                        }
                        "Concluir" -> done()
                        else -> {
                            // key.text, not label, carries the uppercase form. The value replaces
                            // any selection and the cursor ends after it; for example, start 3
                            // with "a" puts the cursor at 4.
                            val value = if (label == "Espaço") " " else key.text.toString()
                            val start = input.selectionStart.coerceAtLeast(0)
                            val end = input.selectionEnd.coerceAtLeast(start)
                            input.text.replace(start, end, value)
                            input.setSelection(start + value.length)
                        }
                    }
                }
                grid.addView(key)
                if (firstRestoredKey == null && label == restore) {
                    firstRestoredKey = key
                }
                column += span
            }
        }
        // Focus is requested only after every key has been added. With restore null, nothing gets
        // focus here.
        firstRestoredKey?.requestFocus()
    }
}
