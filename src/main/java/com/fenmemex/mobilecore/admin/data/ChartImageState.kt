package com.fenmemex.mobilecore.admin.data

import android.graphics.Bitmap
import android.net.Uri

/**
 * Either a ready bitmap with an optional Uri, a loading marker, or a failed load.
 */
sealed class ChartImageState {
    class Image(val image: Bitmap, val uri: Uri?): ChartImageState()
    object Loading: ChartImageState()
    object Failed: ChartImageState()
}
