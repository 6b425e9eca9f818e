/*
 * Extends the library signature pad so its drawing survives size changes and state saving. On a
 * layout change the bitmap is copied into a canvas at least as large as the new bounds, and on
 * save the bitmap is stored as PNG bytes in a SavedState parcel, then decoded and set back on
 * restore.
 */
package com.fenmemex.mobilecore.form.signature

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View

import com.kyanogen.signatureview.SignatureView

import java.io.ByteArrayOutputStream

class MySignatureView : SignatureView {

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Only when the bounds actually changed, so the bitmap is not reallocated on every layout
        // pass.
        if (changed) {
            val bitmap = signatureBitmap
            // enlarge the bitmap and canvas to the new width and height
            resizeBitmapCanvas(bitmap, left, top, right, bottom)
        }
    }

    private fun resizeBitmapCanvas(
            bmp: Bitmap,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int
    ) {
        // Never shrinks: width is max(right, bitmap width) - left. E.g. left 0, right 1080 with a
        // 720-wide bitmap gives 1080; a later shrink to 600 keeps 1080, so existing strokes are
        // not cropped.
        val width = Math.max(right, bmp.width) - left
        val height = Math.max(bottom, bmp.height) - top
        if (width > 0 && height > 0) {
            val resizedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(resizedBitmap)
            // Fill with the background first, then copy the old strokes at the top-left corner.
            canvas.drawColor(this.backgroundColor)
            canvas.drawBitmap(bmp, 0f, 0f, null)
            this.setBitmap(resizedBitmap)
        }
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()
        val bitmap = this.signatureBitmap
        // Falls back to the plain super state when there is no bitmap or no super state.
        if(superState != null && bitmap != null) {
            return SavedState(superState, bitmap)
        } else {
            return superState
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // Only states produced by onSaveInstanceState carry a bitmap; any other state goes
        // straight to the superclass.
        if(state !is SavedState) {
            super.onRestoreInstanceState(state)
        } else {
            super.onRestoreInstanceState(state.superState)
            this.setBitmap(state.bitmap)
        }
    }

    class SavedState : View.BaseSavedState {
        var bitmap: Bitmap
        constructor(superState:Parcelable, bitmap: Bitmap) : super(superState) {
            this.bitmap = bitmap
        }

        /**
         * Reads in the same order writeToParcel writes: the superclass fields first, then the PNG
         * byte array.
         */
        private constructor(parcel: Parcel) : super(parcel) {
            val b = parcel.createByteArray()
            this.bitmap = deCompress(b ?: byteArrayOf())
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeByteArray(compress(bitmap))
        }

        private fun compress(bitmap: Bitmap): ByteArray {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            return stream.toByteArray()
        }

        private fun deCompress(bmp: ByteArray): Bitmap {
            return BitmapFactory.decodeByteArray(bmp, 0, bmp.size)
        }

        /**
         * Named CREATOR so the Parcelable framework can find it and rebuild SavedState from a
         * parcel.
         */
        companion object CREATOR : Parcelable.Creator<SavedState> {
            override fun createFromParcel(parcel: Parcel): SavedState {
                return SavedState(parcel)
            }
            override fun newArray(size: Int): Array<SavedState?> {
                return arrayOfNulls(size)
            }
        }
    }
}
