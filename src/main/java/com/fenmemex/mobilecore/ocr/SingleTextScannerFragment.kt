/*
 * Camera text scanner that shows recognized text for one input field. onStateChanged hides the
 * result view in Preview and shows it in Captured. showText keeps only blocks whose result is Text
 * and joins them one per line. initDefaultTemplate seeds the view model with a centered square
 * over the camera preview. It does so only when an Inputable was passed through newInstance and
 * the view model is still empty.
 */
package com.fenmemex.mobilecore.ocr

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.form.Inputable

/**
 * Fragment that recognizes text in the camera preview and shows it
 */
class SingleTextScannerFragment : BaseOCRFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_text_scanner, container, false)
    }

    override fun onStateChanged(state: TextScannerState?) {
        super.onStateChanged(state)

        when (state) {
            is Preview -> view!!.findViewById<TextView>(R.id.resultText).visibility = View.GONE
            is Captured -> view!!.findViewById<TextView>(R.id.resultText).visibility = View.VISIBLE
            else -> {}
        }
    }

    override fun showText(blocks: List<TextScannerViewModel.Block>) {
        val text: String = blocks
                .filter { block -> block.result is Text }
                .map { (it.result as Text).text }
                .joinToString("\n")
        view!!.findViewById<TextView>(R.id.resultText).text = text
    }

    override fun initDefaultTemplate() {
        // The emptiness check keeps an existing template from being replaced.
        if (field != null && viewModel.isEmpty()) {
            getInitialTemplateSize()?.let {
                viewModel.setDefaultTemplate(it, field!!)
            }
        }
    }

    private fun getInitialTemplateSize(): Rect? {
        return (view!!.findViewById<CameraPreview>(R.id.cameraPreview))?.getPreviewSize()?.let {
            /** side of the centered square, 3/4 of the shorter preview side */
            val shortest = (Math.min(it.width, it.height) * .75).toInt()
            // For a 640x480 preview, shortest is 360, left 140 and top 60, which gives the rect
            // (140, 60, 500, 420).
            val left = (it.width - shortest) / 2
            val top = (it.height - shortest) / 2
            Rect(left, top, left + shortest, top + shortest)
        }
    }

    /**
     * Set only by newInstance; while it is null, initDefaultTemplate does nothing.
     */
    private var field: Inputable? = null


    companion object {
        @JvmStatic
        fun newInstance(inputable: Inputable) =
                SingleTextScannerFragment().apply {
                    field = inputable
                }
    }
}
