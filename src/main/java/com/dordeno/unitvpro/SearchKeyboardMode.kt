package com.dordeno.unitvpro

/** Modos do teclado de busca (letras vs números/símbolos). */
enum class SearchKeyboardMode {
    /**
     * LETTERS shows the "123" key, and NUMBERS shows "ABC" to switch back.
     */
    LETTERS,
    NUMBERS
}
