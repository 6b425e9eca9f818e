/*
 * Hosts a full-screen signature pad for one attachment field of a form and turns the drawing into
 * a file attachment. newInstance puts the field id and display title into the arguments and sets
 * the form as target fragment; onCreate reads them back, and the form property resolves the target
 * again. While the user draws, touch reveals the save button once the pad has content, and the
 * clear menu item wipes the pad behind a circular reveal. Saving writes the bitmap as a PNG in the
 * cache directory, hands it to the form's attachExecute and deletes the file when the upload
 * completes.
 */
package com.fenmemex.mobilecore.form.signature

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.transition.TransitionManager

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kyanogen.signatureview.SignatureView
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.client.FileDownloader
import com.fenmemex.mobilecore.form.Attachment
import com.fenmemex.mobilecore.form.AttachmentManager
import com.fenmemex.mobilecore.form.FieldAttachment
import com.fenmemex.mobilecore.form.FormFragment
import com.fenmemex.mobilecore.form.fields.AttachmentField
import com.fenmemex.mobilecore.kotlinextensions.hideSoftKeyboard

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Argument keys shared by newInstance, which writes them, and onCreate, which reads them.
 */
private const val FIELD_ID = "fieldId"
private const val TITLE = "title"

/**
 * A simple [Fragment] subclass.
 * Use the [DrawSignatureFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class DrawSignatureFragment : Fragment() {
    /**
     * Both stay null when the fragment has no arguments; fieldId then falls back to 0 where it is
     * used in saveSignature.
     */
    private var fieldId: Int? = null
    private var title: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            fieldId = it.getInt(FIELD_ID)
            title = it.getString(TITLE)
        }
        // Needed so onCreateOptionsMenu and onOptionsItemSelected are called for the clear and
        // home items.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_draw_signature, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clicking save writes and attaches the drawing, then leaves the screen.
        view.findViewById<View>(R.id.fabView).setOnClickListener {
            saveSignature()
        }
    }

    /**
     * Pops the back stack right after handing the file to the form, without waiting for the
     * upload; the file is removed later by cleanUp.
     */
    private fun saveSignature() {
        saveSignature(view!!.findViewById<MySignatureView>(R.id.signatureView))
        fragmentManager?.popBackStack()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Uses the layout's own toolbar as the action bar when there is one, so the title and menu
        // items show there.
        if (view!!.findViewById<Toolbar>(R.id.toolbar) != null) {
            (activity as AppCompatActivity).setSupportActionBar(view!!.findViewById(R.id.toolbar))
        }
        activity?.title = title
        // Watches touches on the pad to decide when to reveal the save button.
        view!!.findViewById<MySignatureView>(R.id.signatureView).setOnTouchListener(::touch)
        hideSoftKeyboard()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val fabView = view!!.findViewById<FloatingActionButton>(R.id.fabView)
        // savedInstanceState is null on a first creation, so a new pad starts with the button
        // GONE; after a recreation the view has already put back its bitmap, so the button shows
        // again only if that bitmap has content.
        fabView.visibility = if (savedInstanceState != null
                && !view!!.findViewById<MySignatureView>(R.id.signatureView).isBitmapEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Checks only at the end of a stroke (up or cancel); returning false leaves the event
     * unconsumed, so the signature view still receives and draws it.
     */
    private fun touch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            if (!view!!.findViewById<MySignatureView>(R.id.signatureView).isBitmapEmpty())
                showFAB()
        }
        return false
    }

    /**
     * Used for simple GONE -> VISIBLE animation
     */
    private fun showFAB() {
        (view!!.findViewById<FloatingActionButton>(R.id.fabView)
                .parent as ViewGroup)
                .run {
                    // Animates the parent's layout change caused by the visibility switch below.
                    TransitionManager.beginDelayedTransition(this)
                }
        view!!.findViewById<FloatingActionButton>(R.id.fabView).visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.draw_signature, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Clear plays the reveal animation and then wipes the pad; the home/up item leaves without
        // saving.
        return when (item.itemId) {
            R.id.clear -> {
                clearAnimated()
                true
            }
            android.R.id.home -> {
                fragmentManager?.popBackStack()
                true
            }
            else ->
                super.onOptionsItemSelected(item)
        }
    }

    private fun clearAnimated() {
        // Circular reveal on the overlay clearView, centred at x = clearView.right, y = 0, growing
        // from 0 to the view's diagonal; e.g. a 300×400 overlay ends at radius hypot(300, 400) =
        // 500.
        val animator = ViewAnimationUtils.createCircularReveal(
                view!!.findViewById<View>(R.id.clearView),
                view!!.findViewById<View>(R.id.clearView).right,
                0,
                0f,
                Math.hypot((view!!.findViewById<View>(R.id.clearView).width).toDouble(), (view!!.findViewById<View>(R.id.clearView).height).toDouble()).toFloat())
        animator.duration = 500
        animator.addListener(object : AnimatorListenerAdapter() {
            // The pad is cleared only once the overlay has fully grown; the FAB is then hidden
            // because nothing is left to save, and the overlay is removed.
            override fun onAnimationEnd(animation: Animator) {
                //disable rendering
                view!!.findViewById<MySignatureView>(R.id.signatureView).visibility = View.INVISIBLE
                //clearing canvas itself
                view!!.findViewById<MySignatureView>(R.id.signatureView).clearCanvas()
                //restoring rendering
                view!!.findViewById<MySignatureView>(R.id.signatureView).visibility = View.VISIBLE
                //hiding FAB
                view!!.findViewById<FloatingActionButton>(R.id.fabView).visibility = View.GONE
                //hiding hole-punch based view
                view!!.findViewById<View>(R.id.clearView).visibility = View.INVISIBLE
            }
        })
        //showing hole-punch based view
        view!!.findViewById<View>(R.id.clearView).visibility = View.VISIBLE
        // The overlay is made VISIBLE before start so the reveal has something to draw.
        animator.start()
    }

    /**
     * The attachment has id 0, type FILE, the lazily fixed fileName and an empty title. Only when
     * the target is a FormFragment is an AttachmentInfo built and passed to attachExecute, with
     * cleanUp registered to delete the local file once the upload completes.
     */
    private fun saveSignature(signatureView: SignatureView) {
        val uri = saveToFile(signatureView)
        val attachment = FieldAttachment(0, Attachment.Type.FILE, fieldId ?: 0)
        attachment.filename = fileName
        attachment.title = ""
        val field = findAttachmentField(fieldId ?: 0)
        if (form != null) {
            val info = AttachmentManager.AttachmentInfo(
                    attachment, field, uri)
            info.setUploadCompletedListener { cleanUp() }
            form!!.attachExecute(info)
        }
    }

    /**
     * The form set through setTargetFragment in newInstance; null if the target is missing or not
     * a FormFragment.
     */
    val form: FormFragment?
        get() = targetFragment as? FormFragment

    /**
     * Returns null when there is no form, no field with that id, or a field of another type.
     */
    fun findAttachmentField(fieldId: Int): AttachmentField? {
        var attachmentField: AttachmentField? = null

        if (form != null) {
            val field = form!!.findFieldById(fieldId)
            if (field != null && field is AttachmentField) {
                attachmentField = field
            }
        }

        return attachmentField
    }

    /**
     * Writes the pad's bitmap as PNG to filePath and returns a FileProvider URI for it; PNG is
     * lossless, so the quality of 100 has no effect. Only FileNotFoundException is caught, and the
     * stream is closed in finally either way.
     */
    private fun saveToFile(signatureView: SignatureView): Uri? {
        val storageDir = prepareFile()
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(storageDir)
            signatureView.signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()

        } finally {
            try {
                if (fos != null) {
                    fos.close()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return FileDownloader.getFileProviderUri(context, storageDir)
    }

    private fun prepareFile(): File {
        return File(filePath)
    }

    /**
     * Called from the upload-completed listener; it deletes the same file saveToFile wrote because
     * filePath is fixed on first use.
     */
    private fun cleanUp() {
        prepareFile().delete()
    }

    /**
     * Lazy, so the name is fixed once per fragment instance as "signature_" + yyyyMMdd_HHmmss +
     * ".png"; saveToFile and cleanUp therefore resolve the same file even when called far apart.
     */
    val fileName by lazy {
        "signature_${timeStamp()}${".png"}"
    }

    /**
     * Absolute path of fileName inside the app's cache directory.
     */
    val filePath by lazy {
        "${context?.cacheDir?.absolutePath}${"/$fileName"}"
    }

    /**
     * Current time to the second, formatted with the default locale and time zone.
     */
    fun timeStamp(): String {
        return SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
    }

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param field the attachment field the signature is drawn for.
         * @param form the form that receives the signature.
         * @return A new instance of fragment DrawSignatureFragment.
         */
        @JvmStatic
        fun newInstance(field: AttachmentField, form: FormFragment) =
                DrawSignatureFragment().apply {
                    arguments = Bundle().apply {
                        putInt(FIELD_ID, field.fieldId)
                        putString(TITLE, field.display)
                    }
                    // The form becomes the target fragment, with the field id as request code, so
                    // the form property can find it later.
                    setTargetFragment(form, field.fieldId)
                }
    }
}
