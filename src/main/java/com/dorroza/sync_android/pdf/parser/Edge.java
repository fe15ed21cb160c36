/*
 * Sides of a page, with NONE for no side found.
 */
package com.dorroza.sync_android.pdf.parser;

public enum Edge {
    NONE,
    TOP,
    LEFT,
    BOTTOM,
    RIGHT
}
