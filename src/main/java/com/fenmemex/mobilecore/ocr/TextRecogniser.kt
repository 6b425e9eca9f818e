/*
 * Runs Tesseract text recognition on camera frames and reports the recognised text. Each NV21
 * frame passed to process() is converted to a JPEG-decoded bitmap, rotated, and set as the
 * engine's current image. recogniseParagraphs() and recogniseRect() then read text from that
 * image. The native engine, latestBitmap and the stoped flag are shared by all calls, and most
 * public methods synchronise on the instance. Callers must call process() before asking for text,
 * and end() releases the engine for good.
 */
package com.fenmemex.mobilecore.ocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Looper
import android.util.Log
import com.googlecode.tesseract.android.TessBaseAPI
import com.googlecode.tesseract.android.TessBaseAPI.PageIteratorLevel
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * The default data path and language string come from LanguagesViewModel, and the engine is
 * initialised as soon as the object is built.
 */
class TextRecogniser @JvmOverloads constructor(val dataPath: String = LanguagesViewModel.getLanguagesPath(),
                                               langs: String = LanguagesViewModel.getLanguagesString()) {

    companion object {
        const val TAG = "OCR"
    }

    val tessBaseApi = TessBaseAPI()

    init {
        // The engine runs in LSTM-only mode and the init result is only logged, so a failed load
        // does not throw here; PSM_AUTO lets Tesseract segment the page itself.
        val res = tessBaseApi.init(dataPath, langs, TessBaseAPI.OEM_LSTM_ONLY)
        tessBaseApi.setDebug(true)
        Log.d(TAG, "Training file loaded $res")
        tessBaseApi.pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO
    }

    @Synchronized
    fun resetLanguages(langs: String) {
        // Re-initialises the same native handle with new languages; the lock stops this from
        // interleaving with the synchronised recognition calls.
        val res = tessBaseApi.init(dataPath, langs, TessBaseAPI.OEM_LSTM_ONLY)
        Log.d(TAG, "Training file loaded $res")
    }

    val initialisedLanguagesString: String
        get() = tessBaseApi.initLanguagesAsString

    /**
     * Limits recognition to the given characters; it is not synchronised, unlike the calls around
     * it.
     */
    fun setWhiteList(whiteList: String) {
        tessBaseApi.setVariable(TessBaseAPI.VAR_CHAR_WHITELIST, whiteList)
    }

    /**
     * The latest pair holds the newest frame waiting to be converted and the processing pair holds
     * the frame in progress, so a newer frame replaces any older waiting one.
     */
    private var latestImage: ByteBuffer? = null
    private var latestImageMetaData: FrameMetadata? = null
    private var processingImage: ByteBuffer? = null
    private var processingMetaData: FrameMetadata? = null
    /**
     * Set by end() and checked before setImage and paragraph recognition.
     */
    var stoped = false
    /**
     * The rotated bitmap last given to the engine, or null if the frame could not be decoded.
     */
    var latestBitmap: Bitmap? = null

    @Synchronized
    fun process(data: ByteBuffer, frameMetadata: FrameMetadata) {
        latestImage = data
        latestImageMetaData = frameMetadata
        // A frame is converted only when no other frame is in progress; otherwise it stays in the
        // waiting slot.
        if (processingImage == null && processingMetaData == null) {
            processLatestImage()
        }
    }

    @Synchronized
    private fun processLatestImage() {
        // Moves the waiting frame into the processing slot and empties the waiting slot, so the
        // same frame is not handled twice.
        processingImage = latestImage
        processingMetaData = latestImageMetaData
        latestImage = null
        latestImageMetaData = null
        processingImage?.let { image ->
            processingMetaData?.let { metaData ->
                processImage(image, metaData)
                // Emptying the processing slot lets the next process() call start work.
                processingImage = null
                processingMetaData = null
            }
        }
    }

    private fun processImage(data: ByteBuffer, frameMetadata: FrameMetadata) {
        latestBitmap = getBitmap(data, frameMetadata)?.let {
            val matrix = Matrix()
            // Rotation is counted in quarter turns: rotation 1 gives 90° and rotation 3 gives
            // 270°.
            matrix.postRotate(frameMetadata.rotation * 90f)
            Bitmap.createBitmap(it, 0, 0,
                    it.width, it.height, matrix, true)
        }
        try {
            if (!stoped) {
                Log.d(TAG, "processing Image $latestBitmap")
                // Drops the previous image and results before the new bitmap is set.
                tessBaseApi.clear()
                tessBaseApi.setImage(latestBitmap)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in recognizing text.", e)
        }
    }

    @Synchronized
    fun recogniseParagraphs(): List<Pair<Text,Rect>> {
        // After end() the native handle is released, so nothing is recognised.
        if (stoped) return emptyList()
        // Runs recognition so the result iterator is populated
        tessBaseApi.utF8Text
        // Each entry is one block of text with its confidence and bounding box.
        val list= mutableListOf<Pair<Text,Rect>>()
        val iterator= tessBaseApi.resultIterator
        iterator?.let {iter ->
            do {
                // Iterates block by block; next(level) returns false after the last block.
                val level= PageIteratorLevel.RIL_BLOCK
                val text=iter.getUTF8Text(level) ?: ""
                val confidence=iter.confidence(level)
                val bound=iter.getBoundingRect(level)
                list.add(Text(text, confidence) to bound)
                Log.d("level", "$text / $confidence%")
            } while (iter.next(level))
        }
        return list
    }

    /**
     * Treats the whole buffer as an NV21 frame of width by height and goes through JPEG to get a
     * Bitmap, returning null if either step throws.
     */
    fun getBitmap(data: ByteBuffer,
                  metadata: FrameMetadata): Bitmap? {
        // Rewinding makes the copy start at position 0 whatever was read before.
        data.rewind()
        val bytes = ByteArray(data.limit())
        data.get(bytes, 0, bytes.size)
        try {
            val yuvImage = YuvImage(bytes, ImageFormat.NV21, metadata.width,
                    metadata.height, null)
            val stream = ByteArrayOutputStream()
            // Compresses the full frame at JPEG quality 90.
            yuvImage.compressToJpeg(Rect(0, 0, metadata.width, metadata.height), 90, stream)
            val bmp = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size())
            stream.close()
            return bmp
        } catch (e: Exception) {
            Log.e("VisionProcessorBase", "Error: " + e.message)
        }
        return null
    }


    @Synchronized
    fun end() {
        val mainLooperThread = Looper.getMainLooper().thread == Thread.currentThread()
        Log.d(TAG, "stop TextRecogniser $tessBaseApi in main thread: $mainLooperThread")
        // The flag is set before the native end(), so later calls already see the engine as
        // stopped.
        stoped = true
        tessBaseApi.end()
    }

    @Synchronized
    fun recogniseRect(rect: Rect): Result {
        return try {
            // Restricts recognition to this rectangle of the current image.
            tessBaseApi.setRectangle(rect.toUnsigned())
            // A null hOCR result for page 0 makes the method return NoData.
            tessBaseApi.getHOCRText(0)?.let {
                val txt = tessBaseApi.utF8Text
                val conf = tessBaseApi.meanConfidence()
                if (txt != null)
                    // Mean confidence is on a 0 to 100 scale, so 85 becomes 0.85.
                    Text(txt, conf / 100f)
                else
                    Text("", conf / 100f)
            } ?: NoData
        } catch (e: Exception) {
            Log.e(TAG, "recogniseRect $rect", e)
            NoData
        }
    }

    /**
     * Not synchronised, so it does not wait for the lock held by a running recognition; it asks
     * Tesseract to stop.
     */
    fun cancel() {
        try {
            tessBaseApi.stop()
        } catch (e: Exception) {
            Log.e(TAG, "failed to cancel OCR", e)
        }
    }

    /**
     * Rotation is in quarter turns; facing is not read in this file.
     */
    data class FrameMetadata(
            val width: Int,
            val height: Int,
            val rotation: Int,
            val facing: Int
    )
}
