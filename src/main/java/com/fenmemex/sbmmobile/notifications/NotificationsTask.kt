/*
 * Sends the ids of notification elements to url off the main thread, then runs after on the main
 * thread. update starts the task on the shared thread pool, doInBackground sends the joined ids
 * with SSO authentication and logs the response text, and onPostExecute calls after.
 */
package com.fenmemex.sbmmobile.notifications

import android.os.AsyncTask
import android.util.Log
import com.fenmemex.mobilecore.client.NetInteract

open class NotificationsTask(var url: String, private val after: () -> Unit = {}) :
    AsyncTask<NotificationElement, Int, Void?>() {

    // An AsyncTask instance can be executed only once, so a second update on the same task throws
    // instead of sending again.
    fun update(vararg elements: NotificationElement) {
        this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *elements)
    }

    override fun doInBackground(vararg elements: NotificationElement): Void? {
        val body = this.getElementsBody(*elements)
        Log.d(
            "NotificationsTask",
            "update " + NetInteract.getInstance()
                .requestText(this.url, null, body, NetInteract.AuthType.SSO)
        )
        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)
        after()
    }

    // Ids 3 and 7 give "[3, 7]"; with no elements the body is "[]".
    fun getElementsBody(vararg args: NotificationElement): String {
        val elements: String = args.joinToString(
            prefix = "[",
            postfix = "]",
            separator = ", ",
            transform = { it.id.toString() })
        return elements
    }

}
