/*
 * Part of the cwac-richtextutils stand-in: marks the line break that the reader puts at the end
 * of a block element (div, p, li ...), so that the writer leaves it to the closing tag instead of
 * writing a <br/>.
 */
package com.commonsware.cwac.richtextutils;

final class BlockEndSpan {
}
