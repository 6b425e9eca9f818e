/*
 * Runs a camera text-scanner screen by linking the view's buttons and CameraPreview callbacks to a
 * shared TextScannerViewModel, and by reacting to that view model's state, block list and flash
 * info. The view model is assigned in onActivityCreated, which Fragment calls after onViewCreated,
 * so the listeners set in onViewCreated reach it only when they fire later. On entering Preview
 * the fragment checks the camera permission and starts a CameraSource whose frames go to the
 * recogniser the view model supplies. On entering Captured it stops the camera and draws the
 * captured bitmap. Subclasses provide initDefaultTemplate and showText.
 */
package com.fenmemex.mobilecore.ocr

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.fenmemex.mobilecore.R
import com.fenmemex.mobilecore.kotlinextensions.observe
import com.fenmemex.mobilecore.ocr.TextScannerViewModel.Block
import com.fenmemex.mobilecore.ocr.TextScannerViewModel.FlashInfo

abstract class BaseOCRFragment : Fragment() {

    protected var cameraSource: CameraSource? = null

    /**
     * Request code checked in onRequestPermissionsResult so that results for other requests are
     * ignored.
     */
    private val MY_PERMISSIONS_REQUEST_CAMERA = 1

    lateinit var viewModel : TextScannerViewModel

    /**
     * Limits the system permission prompt to one per fragment instance; a later denial found in
     * checkPermission pops the back stack instead of asking again.
     */
    private var permissionAskedOnce = false
    private var noLanguageDialogShown = false
    /**
     * Guards the recogniser observer so that repeated startCamera calls from onResume add only one
     * observer.
     */
    private var recogniserObserved = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            capture()
        }
        requireView().findViewById<FloatingActionButton>(R.id.floatingCancel).setOnClickListener {
            restart()
        }
        requireView().findViewById<ImageButton>(R.id.settingButton).setOnClickListener {
            showLanguagesList()
        }
        // The button only flips the view model's flash info; the torch itself changes in
        // onFlashInfoChanged.
        requireView().findViewById<ImageButton>(R.id.flashButton).setOnClickListener { viewModel.toggleFlash() }

        // Swallow all touches on the bottom sheet
        requireView().findViewById<LinearLayout>(R.id.bottom_sheet).setOnTouchListener { _, _ -> true }

        // Blocks are observed only once the preview reports its overlay ready, so onBlocksUpdated
        // never runs before that callback.
        requireView().findViewById<CameraPreview>(R.id.cameraPreview)?.onOverlayReady = {
            observe(this, viewModel.data, ::onBlocksUpdated)
        }

        // A rectangle the user draws on the preview is added to the view model as a new block.
        requireView().findViewById<CameraPreview>(R.id.cameraPreview)?.onDrawRectangle = {
            viewModel.add(it)
        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this, defaultViewModelProviderFactory).get(TextScannerViewModel::class.java)
        observe(this, viewModel.state, ::onStateChanged)
        observe(this, viewModel.getFlashInfo(), ::onFlashInfoChanged)
    }

    abstract fun initDefaultTemplate()

    /**
     * Pops this screen first, then asks the view model to set the field values.
     */
    open fun done() {
        parentFragmentManager.popBackStack()
        viewModel.setFieldValues()
    }

    abstract fun showText(blocks : List<Block>)

     /**
      * A null list is ignored. If any block's result is InProgress, the capture button is swapped
      * for the progress spinner; for example, with two blocks where one is InProgress the spinner
      * shows and the button is hidden until both finish.
      */
     open fun onBlocksUpdated(blocks : List<Block>?){
         if(blocks!=null){
            requireView().findViewById<CameraPreview>(R.id.cameraPreview)?.drawBlocks(blocks)

            setUpDragHandlers(blocks)

            if(blocks.firstOrNull { it.result == InProgress }!=null){
                requireView().findViewById<ProgressBar>(R.id.floatingProgress).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.INVISIBLE
            } else {
                requireView().findViewById<ProgressBar>(R.id.floatingProgress).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.VISIBLE
            }

             showText(blocks)
        }
    }

    open fun onStateChanged(it : TextScannerState?){
        when(it){
            is Preview -> {
                requireView().findViewById<ProgressBar>(R.id.floatingProgress).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.floatingCancel).visibility = View.GONE
                requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).setImageResource(R.drawable.ic_photo_camera_black_24dp)

                // Flash visibility depends on the state as well as the flash info, so it is
                // refreshed on every state change.
                updateFlashButton(viewModel.getFlashInfo().value, it)

                // Every entry into Preview re-checks the permission, and startCamera runs only
                // when it is granted.
                checkPermission()
            }
            is Captured -> {
                requireView().findViewById<FloatingActionButton>(R.id.floatingCancel).visibility = View.VISIBLE
                requireView().findViewById<FloatingActionButton>(R.id.floatingActionButton).setImageResource(R.drawable.ic_check_vec)

                updateFlashButton(viewModel.getFlashInfo().value, it)

                requireView().findViewById<CameraPreview>(R.id.cameraPreview).drawWhenReady(it.bitmap)

                // Stops the camera only if it exists and is still running.
                with(cameraSource){
                    if(this !=null && !isStopped)
                    this.stop()

                }
            }
            else -> {}
        }
    }

    /**
     * Builds one DragHandler per block, starting at the block's rect. While dragging, it redraws
     * the template with the block title, and on release it hands the new rect to viewModel.resize.
     * An empty list clears all handlers.
     */
    fun setUpDragHandlers(blocks : List<Block>){

        val preview = requireView().findViewById<CameraPreview>(R.id.cameraPreview)

        if(blocks.isEmpty()){
            preview?.dragHandlers = emptyList<DragHandler>()
        } else {
            val handlers = blocks.map { block ->
                DragHandler().also {
                    it.callDraw = { rect ->
                        val preview = requireView().findViewById<CameraPreview>(R.id.cameraPreview)
                        preview?.drawTemplate(block.title(),rect)
                    }
                    it.callDrawCompleted = { rect ->
                        viewModel.resize(block, rect)
                    }
                    it.rect = block.rect
                }
            }

            preview?.dragHandlers = handlers
        }
    }

    /**
     * The same button works as the shutter in Preview and as the confirm action in every other
     * state.
     */
    private fun capture(){
        if(viewModel.state.value == Preview)
        {
            cameraSource?.stop()
            viewModel.capture()
        } else {
            done()
        }
    }

    private fun restart(){
        viewModel.restartPreview()
        // Clearing the stored bitmap makes the preview show the live camera feed again instead of
        // the captured frame.
        requireView().findViewById<CameraPreview>(R.id.cameraPreview).storedBitmap = null
        requireView().findViewById<CameraPreview>(R.id.cameraPreview).start(cameraSource)
    }

    fun showLanguagesList(){
        val fragment = LanguagesFragment.newInstance()
        val transaction = fragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
        // Replaces the whole activity content; the back-stack entry lets Back return to the
        // scanner.
        transaction?.replace(android.R.id.content, fragment)
        transaction?.addToBackStack(null)
        transaction?.commit()
    }

    private fun checkPermission() {
        val check = ContextCompat.checkSelfPermission(requireContext(),Manifest.permission.CAMERA)
        if(check == PackageManager.PERMISSION_DENIED) {
            if (permissionAskedOnce) {
                fragmentManager?.popBackStack()
            }
            else {
                permissionAskedOnce = true
                requestPermissions(arrayOf(Manifest.permission.CAMERA),
                    MY_PERMISSIONS_REQUEST_CAMERA)
            }
        } else {
            startCamera()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // An empty grantResults array is treated as a denial and closes the screen.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera()
            } else {
                fragmentManager?.popBackStack()
            }
        }
    }

    private fun startCamera(){
        activity?.let {
            // An existing CameraSource is reused across resumes; only the first call creates one.
            if(cameraSource == null){
                cameraSource = CameraSource(it)
            }

            // Each time the camera is created, its flash capability is passed to the view model,
            // which then updates flashInfo.
            cameraSource?.setOnCameraCreated { camera ->
                viewModel.setFlashInfoFormCamera(canEnableFlash(camera))
            }

            if(!recogniserObserved) {
                recogniserObserved = true
                // Each recogniser emission becomes the frame processor, reinitialises the default
                // template and may show the no-languages dialog.
                observe(this, viewModel.getTextRecogniser()) { it ->
                    cameraSource?.setFrameProcessor(it)

                    initDefaultTemplate()

                    showNoLanguagesDialog(it)

                }
            }
            requireView().findViewById<CameraPreview>(R.id.cameraPreview).start(cameraSource)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops only in Preview, because entering Captured has already stopped the camera.
        if(viewModel.state.value == Preview)
         cameraSource?.stop()
    }

    override fun onResume() {
        super.onResume()
        // Resume restarts the camera only in Preview and only when the permission is already
        // granted; asking for it is left to onStateChanged.
        if(viewModel.state.value == Preview && ContextCompat.checkSelfPermission(requireContext(),Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        startCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraSource?.release()
    }

    private fun onFlashInfoChanged(it : FlashInfo?){
        updateFlashButton(it, viewModel.state.value)
        updateCamera(it)
    }

    private fun updateFlashButton(it : FlashInfo?, s : TextScannerState?){
        // Captured hides the button whatever the flash info is. In other states a null FlashInfo
        // leaves the visibility unchanged.
        when {
            s is Captured -> {
                requireView().findViewById<ImageButton>(R.id.flashButton).visibility = View.GONE
            }
            it!=null -> when(it){
                FlashInfo.Unknown, FlashInfo.NotAvailable -> requireView().findViewById<ImageButton>(R.id.flashButton).visibility = View.GONE
                FlashInfo.Enabled, FlashInfo.Disabled, FlashInfo.Available -> requireView().findViewById<ImageButton>(R.id.flashButton).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only Enabled and Disabled drive the torch; Available, Unknown and NotAvailable leave it as
     * it is.
     */
    private fun updateCamera(it : FlashInfo?){
        when(it){
            FlashInfo.Enabled -> cameraSource?.enableFlash(true)
            FlashInfo.Disabled -> cameraSource?.enableFlash(false)
            else -> {}
        }
    }

    private fun showNoLanguagesDialog(it : TextRecogniser?){
        // A null recogniser or an empty language string both count as having no languages.
        if(it?.initialisedLanguagesString.isNullOrEmpty() && !noLanguageDialogShown)
        {
           val context = this.context

           if(context!=null) {
               // The flag is set only when a context exists, so a detached fragment can still show
               // the dialog on a later emission.
               noLanguageDialogShown = true

               AlertDialog.Builder(context).setTitle(R.string.ocr_no_languages_warning_title)
                   .setMessage(R.string.ocr_no_languages_warning_message)
                   .setPositiveButton(R.string.ocr_no_languages_warning_action) { dialog, which -> showLanguagesList() }
                   .show()
           }
        }
    }
}
