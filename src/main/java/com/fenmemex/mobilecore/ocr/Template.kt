/*
 * Named list of labelled rectangles, tied to project and transition ids.
 */
package com.fenmemex.mobilecore.ocr

data class Template(
        val name: String,
        val list: List<TemplateRect>,
        val projectId: Int,
        val transitionId: Int
)
