@file:JvmName("TextExtensions")

package no.calvadex.mobile.util.text

/**
 * True when the text has at least one character that is not whitespace.
 */
fun hasText(text: CharSequence?): Boolean = !text.isNullOrBlank()
