/*
 * Strips every space character, leaving tabs and other whitespace untouched.
 */
package com.galnolix.reportinfo.expand

fun String.removeMiddleSpaces(): String {
    return this.replace(" ", "")
}
