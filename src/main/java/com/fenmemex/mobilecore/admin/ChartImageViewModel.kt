/*
 * Fetches one chart image over an SSO-authenticated request, decodes the Base64 "image" string
 * under "results" into a Bitmap, saves it as a PNG in app storage and publishes the result as a
 * ChartImageState. getData starts the load once and hands back the same LiveData, which holds
 * Loading until a background task posts Image or Failed. The saved file is exposed through a
 * FileProvider Uri built by FileDownloader.
 */
package com.fenmemex.mobilecore.admin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.fenmemex.mobilecore.RunningApp
import com.fenmemex.mobilecore.admin.data.ChartImageState
import com.fenmemex.mobilecore.client.FileDownloader
import com.fenmemex.mobilecore.client.NetInteract
import com.fenmemex.mobilecore.client.toJSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

class ChartImageViewModel(
    private val netInteract: NetInteract  = NetInteract.getInstance()
) : ViewModel() {

    private val state: MutableLiveData<ChartImageState> = MutableLiveData()

    /**
     * The load starts only while state is still null, so later calls, even with another id, return
     * the existing LiveData unchanged. It writes state.value directly, so it must run on the main
     * thread.
     */
    fun getData(id: String, name: String, date: Long): LiveData<ChartImageState> {
        if (state.value == null) {
            state.value = ChartImageState.Loading
            loadImageAsync(id, name, date)
        }
        return state
    }

    private fun loadImageAsync(id: String, name: String, date: Long) {
        // Each load gets its own single-thread executor; the task posts with postValue because it
        // is off the main thread.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            try {
                val url = "/system-analytics/history/chart?id=$id"
                val json = netInteract.requestText(url, NetInteract.AuthType.SSO).toJSONObject()
                val p64 = json?.getJSONObject("results")?.getString("image")
                val bmp = p64?.let{ decode(it)}
                // A failed request, a missing "results" object, an absent image or an undecodable
                // one posts Failed, so observers stop loading.
                if (bmp != null) {
                    // The file name swaps spaces and slashes for underscores, e.g. "CPU load/db"
                    // with date 1700000000000 gives "CPU_load_db-1700000000000.png", so the same
                    // name and date overwrite the earlier file. If storing fails, the Uri is null
                    // but the image is still posted.
                    state.postValue(ChartImageState.Image(bmp, store(bmp, "${name.replace(" ", "_").replace("/", "_")}-$date.png")))
                } else {
                    state.postValue(ChartImageState.Failed)
                }
            } catch (e: Exception) {
                Log.e("ChartImage", "failed to load the chart", e)
                state.postValue(ChartImageState.Failed)
            }
        }
        // shutdown lets the already submitted task run to completion and then releases the thread.
        executor.shutdown()
    }

    private fun decode(b64String: String): Bitmap? {
        // Malformed Base64 throws IllegalArgumentException, which the catch in loadImageAsync
        // turns into Failed; bytes that are not an image make decodeByteArray return null.
        val imageByteArray = Base64.decode(b64String, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.size)
    }

    fun getContext(): Context = RunningApp.getContext()

    /**
     * Returns null when writing or building the Uri fails; the stream is closed in finally either
     * way.
     */
    private fun store(bitmap: Bitmap, filename: String, dir: File = targetDirectory()): Uri? {
        var output: FileOutputStream? = null
        var result: Uri? = null
        try {
            val file = File(dir, filename)
            output = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, output)
            result = FileDownloader.getFileProviderUri(getContext(), file)
        } catch (e: IOException) {
            Log.e("ChartImage", "failed to store Bitmap", e)
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            Log.e("ChartImage", "failed to store Bitmap", e)
            e.printStackTrace()
        } finally {
            output?.close()
        }
        return result
    }

    /**
     * Evaluated on every store call as the default argument, creating the folder under filesDir
     * when it is absent.
     */
    private fun targetDirectory() = File(getContext().filesDir.path + "/failuresCharts").apply {
        if (!exists()) {
            this.mkdirs()
        }
    }

}
