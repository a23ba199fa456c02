/*
 * Hosts a workflow-driven document camera screen and applies a caller-supplied key/value
 * configuration to its views and presenter. The host must set the workflow, the custom scanner map
 * and, if wanted, the configuration before onCreate. onCreate reads the scanner map and two score
 * values to build the dependency component, and onCreateView reads the rest. onCreateView wires
 * the camera view, pushes every present configuration entry into views or the presenter, then
 * hands the workflow to the presenter. onStart and onStop bracket the beep player, the navigator
 * binding and the presenter's resume and pause, and the private navigator turns presenter commands
 * into calls on the hosting WorkflowScannerActivity.
 */
package io.gallero.sdk.ui.view.workflow

import android.Manifest
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import fj.F
import fj.data.List

import io.gallero.sdk.R
import io.gallero.sdk.persistence.PageStorageProcessor
import io.gallero.sdk.ui.camera.ShutterButton
import io.gallero.sdk.ui.di.components.DaggerWorkflowCameraComponent
import io.gallero.sdk.ui.di.components.SDKUIComponent
import io.gallero.sdk.ui.di.components.WorkflowCameraComponent
import io.gallero.sdk.ui.di.modules.NavigatorModule
import io.gallero.sdk.ui.di.modules.WorkflowModule
import io.gallero.sdk.ui.entity.workflow.Workflow
import io.gallero.sdk.ui.entity.workflow.WorkflowScanner
import io.gallero.sdk.ui.entity.workflow.WorkflowScannersFactory
import io.gallero.sdk.ui.entity.workflow.WorkflowStep
import io.gallero.sdk.ui.utils.CheckableFrameLayout
import io.gallero.sdk.ui.utils.CheckableImageButton
import io.gallero.sdk.ui.utils.navigator.Navigable
import io.gallero.sdk.ui.utils.navigator.Navigator
import io.gallero.sdk.ui.utils.navigator.NodeNavigator
import io.gallero.sdk.ui.utils.navigator.Nodes
import io.gallero.sdk.ui.view.base.BaseFragment
import io.gallero.sdk.ui.view.base.configuration.CameraOrientationMode
import io.gallero.sdk.ui.view.camera.configuration.WorkflowScannerConfigurationParams
import io.gallero.sdk.ui.view.camera.configuration.WorkflowScannerConfigurationParams.*
import io.gallero.sdk.ui.view.interactor.CheckCameraPermissionUseCase

import javax.inject.Inject

import net.doo.snap.camera.CameraPreviewMode

/**
 * Implements Navigable so the navigator module built in onCreate can be given this fragment;
 * getNavigator always hands out the one CameraNavigator instance.
 */
class WorkflowCameraFragment : BaseFragment(), Navigable {

    @Inject
    lateinit var checkCameraPermissionUseCase: CheckCameraPermissionUseCase

    init {
        // With retainInstance the fragment object survives configuration changes, so onCreate and
        // the injected graph are not rebuilt then, while onCreateView and applyConfiguration run
        // again for each new view hierarchy.
        retainInstance = true
    }

    companion object {
        const val TAG = "CameraFragmentTAG"

        /**
         * Request code passed to requestPermissions and matched again in
         * onRequestPermissionsResult; any other code is ignored there.
         */
        const val PERMISSIONS_REQUEST_CAMERA = 2727
    }

    /**
     * Created once with the fragment; it is bound to an activity only between onStart and onStop.
     */
    private val navigator = CameraNavigator()

    /**
     * Empty until setConfiguration replaces it, and an absent key leaves the matching default
     * untouched. Values are read with unchecked casts, so a value of the wrong type throws
     * ClassCastException when it is read.
     */
    private var cameraConfiguration: Map<String, Any> = HashMap()

    @Inject
    lateinit var workflowScannersFactory: WorkflowScannersFactory

    @Inject
    lateinit var workflowCameraPresenter: WorkflowCameraPresenter
    lateinit var workflowCameraView : WorkflowCameraView
    /**
     * Must be set before onCreateView, which passes it to the presenter; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var workflow : Workflow
    /**
     * Must be set before onCreate, which passes it into WorkflowModule.
     */
    internal lateinit var customWorkflowScanners: HashMap<Class<out WorkflowStep>, Class<out WorkflowScanner>>
    /**
     * Non-null only between onStart and onStop, and only while the beep is enabled.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Changed only by the SUCCESS_BEEP_ENABLED entry in applyConfiguration; that runs in
     * onCreateView, before onStart, so onStart already sees the configured value.
     */
    private var playSuccessBeep: Boolean = true

    private lateinit var workflowCameraComponent: WorkflowCameraComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The component combines the SDK-wide component, a workflow module carrying the custom
        // scanners and two optional scores, and a navigator module bound to this fragment. The
        // scores are cast as nullable Double, so a missing key yields null instead of throwing,
        // while a Float or Int value would throw.
        workflowCameraComponent = DaggerWorkflowCameraComponent.builder()
                .sDKUIComponent(getSDKUIComponent(SDKUIComponent::class.java))
                .workflowModule(WorkflowModule(
                        customWorkflowScanners,
                        cameraConfiguration[ACCEPTED_ANGLE_SCORE.key] as Double?,
                        cameraConfiguration[ACCEPTED_SIZE_SCORE.key] as Double?
                ))
                .navigatorModule(NavigatorModule(this))
                .build()
        // Injection fills the @Inject fields, so nothing may touch the presenter, factory or use
        // case before this line.
        workflowCameraComponent.inject(this)
        // Clears shared camera view state so this fragment does not start with what an earlier one
        // left behind.
        IWorkflowCameraView.State.reset()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates with the activity's inflater rather than the one passed in, and throws
        // NullPointerException when the fragment has no activity.
        val view = (activity?.layoutInflater ?: throw NullPointerException()).inflate(R.layout.fragment_workflow_camera, container, false)

        workflowCameraView = view.findViewById(R.id.workflowCameraView)
        // The factory reaches the view before the configuration and the presenter touch it.
        workflowCameraView.setWorkflowScannersFactory(workflowScannersFactory)
        // Must run after workflowCameraView is found, because most entries look up its child
        // views.
        applyConfiguration()
        workflowCameraPresenter.setWorkflow(workflow)

        return view
    }

    override fun onStart() {
        super.onStart()
        // The player is created only if the beep is enabled at this moment.
        if (playSuccessBeep) {
            mediaPlayer = MediaPlayer.create(context, R.raw.bleep)
        }
        // Binding comes before resume, and onStop unbinds only after pause, so the navigator holds
        // the activity for the whole time the presenter is resumed.
        navigator.bind(activity)
        // The use case is handed over again on every start, before resume.
        workflowCameraPresenter.setCheckCameraPermissionUseCase(checkCameraPermissionUseCase)
        workflowCameraPresenter.resume(workflowCameraView)
    }

    /**
     * Plays nothing when the beep is disabled or outside onStart/onStop, when mediaPlayer is null.
     */
    fun playBeep() {
        if (playSuccessBeep) {
            mediaPlayer?.start()
        }
    }

    /**
     * Cancelling goes through the presenter instead of finishing the activity here.
     */
    fun onBackPressed() {
        workflowCameraPresenter.onCancelClicked()
    }

    override fun onStop() {
        super.onStop()
        if (playSuccessBeep) {
            // Releases the player so it holds no media resources while stopped; onStart creates a
            // new one.
            mediaPlayer?.release()
            mediaPlayer = null
        }
        workflowCameraPresenter.pause()
        navigator.unbind()
    }

    override fun getNavigator(): Navigator {
        return navigator
    }

    /**
     * Replaces the map reference instead of merging into it. Call it before onCreate for the score
     * entries to count, and before onCreateView for the rest.
     */
    fun setConfiguration(map: Map<String, Any>) {
        this.cameraConfiguration = map
    }

    private fun applyConfiguration() {
        // Walks every parameter in enum declaration order, because values() follows that order.
        // Where two entries style the same view, the one handled later wins.
        WorkflowScannerConfigurationParams.values().forEach { param ->
            when (param) {
                // Most branches run only when their key is present, and they cast the value to the
                // type the target setter takes.
                FLASH_ENABLED -> param.checkIfValuePresented {
                    workflowCameraPresenter.setFlashEnabled(cameraConfiguration[param.key] as Boolean)
                }
                AUTO_SNAPPING_SENSITIVITY -> param.checkIfValuePresented {
                    workflowCameraView.setAutosnappingSensitivity((cameraConfiguration[param.key] as Float))
                }
                CAMERA_PREVIEW_MODE -> param.checkIfValuePresented {
                    workflowCameraView.setCameraPreviewMode((cameraConfiguration[param.key] as CameraPreviewMode))
                }
                ORIENTATION_LOCK_MODE -> param.checkIfValuePresented {
                    workflowCameraView.setCameraOrientationMode((cameraConfiguration[param.key] as CameraOrientationMode))
                }
                IGNORE_BAD_ASPECT_RATIO -> param.checkIfValuePresented {
                    workflowCameraView.setIgnoreBadAspectRatio((cameraConfiguration[param.key] as Boolean))
                }
                IMAGE_SCALE -> param.checkIfValuePresented {
                    workflowCameraPresenter.setImageScale((cameraConfiguration[param.key] as Float))
                }
                CLEANUP_ON_CANCEL -> param.checkIfValuePresented {
                    workflowCameraPresenter.setCleanupOnCancel(cameraConfiguration[param.key] as Boolean)
                }
                DOCUMENT_IMAGE_SIZE_LIMIT -> param.checkIfValuePresented {
                    workflowCameraPresenter.setDocumentImageSizeLimit(cameraConfiguration[param.key] as PageStorageProcessor.Configuration.Size)
                }
                SUCCESS_BEEP_ENABLED -> param.checkIfValuePresented {
                    // Read later by onStart, playBeep and onStop.
                    playSuccessBeep = cameraConfiguration[param.key] as Boolean
                }
                POLYGON_COLOR -> param.checkIfValuePresented {
                    val polygonView = workflowCameraView.findViewById<WorkflowPolygonView>(R.id.polygonView)
                    polygonView.setStrokeColor(cameraConfiguration[param.key] as Int)
                }
                POLYGON_COLOR_OK -> param.checkIfValuePresented {
                    val progressBar = workflowCameraView.findViewById<ProgressBar>(R.id.progressView)
                    // The OK color also tints the indeterminate progress bar; SRC_IN keeps the
                    // drawable's shape and replaces only its color.
                    progressBar.indeterminateDrawable.setColorFilter((cameraConfiguration[param.key] as Int), PorterDuff.Mode.SRC_IN)
                    val polygonView = workflowCameraView.findViewById<WorkflowPolygonView>(R.id.polygonView)
                    polygonView.setStrokeColorOK(cameraConfiguration[param.key] as Int)
                }
                POLYGON_LINE_WIDTH -> param.checkIfValuePresented {
                    val polygonView = workflowCameraView.findViewById<WorkflowPolygonView>(R.id.polygonView)
                    polygonView.setStrokeWidth(cameraConfiguration[param.key] as Int)
                }
                POLYGON_BACKGROUND_COLOR -> param.checkIfValuePresented {
                    val polygonView = workflowCameraView.findViewById<WorkflowPolygonView>(R.id.polygonView)
                    polygonView.setFillColor(cameraConfiguration[param.key] as Int)
                }
                POLYGON_BACKGROUND_COLOR_OK -> param.checkIfValuePresented {
                    val polygonView = workflowCameraView.findViewById<WorkflowPolygonView>(R.id.polygonView)
                    polygonView.setFillColorOK(cameraConfiguration[param.key] as Int)
                }
                SHUTTER_BUTTON_AUTO_OUTER_COLOR -> param.checkIfValuePresented {
                    val shutterButton = workflowCameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                    shutterButton.setShutterButtonAutoOuterColor(cameraConfiguration[param.key] as Int)
                }
                SHUTTER_BUTTON_AUTO_INNER_COLOR -> param.checkIfValuePresented {
                    val shutterButton = workflowCameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                    shutterButton.setShutterButtonAutoInnerColor(cameraConfiguration[param.key] as Int)
                }
                SHUTTER_BUTTON_MANUAL_OUTER_COLOR -> param.checkIfValuePresented {
                    val shutterButton = workflowCameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                    shutterButton.setShutterButtonManualOuterColor(cameraConfiguration[param.key] as Int)
                }
                SHUTTER_BUTTON_MANUAL_INNER_COLOR -> param.checkIfValuePresented {
                    val shutterButton = workflowCameraView.findViewById<ShutterButton>(R.id.shutterBtn)
                    shutterButton.setShutterButtonManualInnerColor(cameraConfiguration[param.key] as Int)
                }
                FINDER_LINE_COLOR -> param.checkIfValuePresented {
                    val finderOverlay = workflowCameraView.findViewById<WorkflowFinderOverlayView>(R.id.finder_overlay)
                    finderOverlay.setStrokeColor(cameraConfiguration[param.key] as Int)
                }
                FINDER_BACKGROUND_COLOR -> param.checkIfValuePresented {
                    val finderOverlay = workflowCameraView.findViewById<WorkflowFinderOverlayView>(R.id.finder_overlay)
                    finderOverlay.setOverlayColor(cameraConfiguration[param.key] as Int)
                }
                TITLE_TEXT_COLOR -> param.checkIfValuePresented {
                    val title = workflowCameraView.findViewById<TextView>(R.id.finder_title)
                    title.setTextColor(cameraConfiguration[param.key] as Int)
                }
                MESSAGE_TEXT_COLOR -> param.checkIfValuePresented {
                    val message = workflowCameraView.findViewById<TextView>(R.id.finder_message)
                    message.setTextColor(cameraConfiguration[param.key] as Int)
                }
                USER_GUIDANCE_BACKGROUND_COLOR -> param.checkIfValuePresented {
                    val hint = workflowCameraView.findViewById<TextView>(R.id.hint)
                    // Requires the hint's current background to be a GradientDrawable, or the cast
                    // throws. Setting both gradient colors to one value gives a solid fill. The
                    // HINT_BACKGROUND_COLOR branch below replaces this background entirely when
                    // its key is present, and enum order decides which one is applied last.
                    val drawable = hint.background as GradientDrawable
                    val color = cameraConfiguration[param.key] as Int
                    // mutate so the color change doesn't affect other views sharing this drawable's state
                    (drawable.mutate() as GradientDrawable).colors = intArrayOf(color, color)
                }
                USER_GUIDANCE_TEXT_COLOR -> param.checkIfValuePresented {
                    val hint = workflowCameraView.findViewById<TextView>(R.id.hint)
                    hint.setTextColor(cameraConfiguration[param.key] as Int)
                }
                TOP_BAR_BACKGROUND_COLOR -> param.checkIfValuePresented {
                    val topToolbar = workflowCameraView.findViewById<Toolbar>(R.id.cameraTopToolbar)
                    topToolbar.setBackgroundColor(cameraConfiguration[param.key] as Int)
                    // The top bar color also goes to the camera permission view.
                    val permissionView = workflowCameraView.findViewById<LinearLayout>(R.id.cameraPermissionView)
                    permissionView.setBackgroundColor(cameraConfiguration[param.key] as Int)
                }
                // Not guarded by checkIfValuePresented, so it runs for both enum values, twice per
                // pass, and even when neither key is set, falling back to resource colors. For
                // example, with only the active key set, the inactive color comes from
                // camera_tool_button_color_inactive.
                TOP_BAR_BUTTONS_ACTIVE_COLOR, TOP_BAR_BUTTONS_INACTIVE_COLOR -> {
                    val activeColor = if (cameraConfiguration.containsKey(TOP_BAR_BUTTONS_ACTIVE_COLOR.key))
                        cameraConfiguration[TOP_BAR_BUTTONS_ACTIVE_COLOR.key] as Int
                    else ContextCompat.getColor(context!!, R.color.colorAccent)
                    val inactiveColor = if (cameraConfiguration.containsKey(TOP_BAR_BUTTONS_INACTIVE_COLOR.key))
                        cameraConfiguration[TOP_BAR_BUTTONS_INACTIVE_COLOR.key] as Int
                    else ContextCompat.getColor(context!!, R.color.camera_tool_button_color_inactive)
                    // Android picks the first state set that matches. So a pressed button takes
                    // the active color even when unchecked, a checked one takes it too, and any
                    // other unchecked button takes the inactive color.
                    val stateList = ColorStateList(
                            arrayOf(
                                    intArrayOf(android.R.attr.state_pressed),   // pressed
                                    intArrayOf(android.R.attr.state_checked),   // checked
                                    intArrayOf(-android.R.attr.state_checked)  // unchecked
                            ),
                            intArrayOf(
                                    activeColor,
                                    activeColor,
                                    inactiveColor
                            )
                    )
                    val flashImage = workflowCameraView.findViewById<CheckableImageButton>(R.id.flash_icon)
                    // Only the flash icon follows the checked state; the views below all get the
                    // active color alone.
                    flashImage.setColorFilter(stateList)

                    val cancelTxtView = workflowCameraView.findViewById<TextView>(R.id.cancelBtn)
                    cancelTxtView.setTextColor(activeColor)

                    val textMessage: TextView = workflowCameraView.findViewById(R.id.camera_permission_description)
                    textMessage.setTextColor(activeColor)

                    val cameraPermissionBtn: Button = workflowCameraView.findViewById(R.id.enableCameraBtn)
                    cameraPermissionBtn.setTextColor(activeColor)

                    val cameraPermissionIcon: ImageView = workflowCameraView.findViewById(R.id.camera_permission_icon)
                    cameraPermissionIcon.setColorFilter(activeColor)

                }
                BOTTOM_BAR_BACKGROUND_COLOR -> param.checkIfValuePresented {
                    val bottomBar = workflowCameraView.findViewById<LinearLayout>(R.id.info_bottom_bar)
                    bottomBar.setBackgroundColor(cameraConfiguration[param.key] as Int)
                }
                CAMERA_BACKGROUND_COLOR -> param.checkIfValuePresented {
                    val cameraHolder = workflowCameraView.findViewById<ConstraintLayout>(R.id.cameraHolder)
                    cameraHolder.setBackgroundColor(cameraConfiguration[param.key] as Int)
                }
                FLASH_BUTTON_HIDDEN -> param.checkIfValuePresented {
                    val flashBtn = workflowCameraView.findViewById<CheckableFrameLayout>(R.id.flashBtn)
                    val hidden = (cameraConfiguration[param.key] as Boolean)
                    // GONE also removes the button from the layout, not just from sight.
                    flashBtn.visibility = if (hidden) View.GONE else View.VISIBLE
                }
                CANCEL_BUTTON_TITLE -> param.checkIfValuePresented {
                    val cancelBtn = workflowCameraView.findViewById<TextView>(R.id.cancelBtn)
                    cancelBtn.text = cameraConfiguration[param.key] as String
                }
                TEXT_HINT_OK -> param.checkIfValuePresented {
                    // Hint strings go to the view, which decides when each one is shown.
                    workflowCameraView.setHintDontMove(cameraConfiguration[param.key] as String)
                }
                TEXT_HINT_TOO_SMALL -> param.checkIfValuePresented {
                    workflowCameraView.setHintTooSmall(cameraConfiguration[param.key] as String)
                }
                TEXT_HINT_BAD_ANGLES -> param.checkIfValuePresented {
                    workflowCameraView.setHintBadAngles(cameraConfiguration[param.key] as String)
                }
                TEXT_HINT_BAD_ASPECT_RATIO -> param.checkIfValuePresented {
                    workflowCameraView.setHintBadAspectRatio(cameraConfiguration[param.key] as String)
                }
                TEXT_HINT_OFF_CENTER -> param.checkIfValuePresented {
                    workflowCameraView.setHintOffCenter(cameraConfiguration[param.key] as String)
                }
                TEXT_HINT_NOTHING_DETECTED -> param.checkIfValuePresented {
                    workflowCameraView.setHintNothingDetected(cameraConfiguration[param.key] as String)
                }
                TEXT_HINT_TOO_NOISY -> param.checkIfValuePresented {
                    workflowCameraView.setHintTooNoisy(cameraConfiguration[param.key] as String)
                }
                TEXT_HINT_TOO_DARK -> param.checkIfValuePresented {
                    workflowCameraView.setHintTooDark(cameraConfiguration[param.key] as String)
                }
                ENABLE_CAMERA_EXPLANATION_TEXT -> param.checkIfValuePresented {
                    val permissionDescription = workflowCameraView.findViewById<TextView>(R.id.camera_permission_description)
                    permissionDescription.text = cameraConfiguration[param.key] as String
                }
                ENABLE_CAMERA_BUTTON_TITLE -> param.checkIfValuePresented {
                    val enableCameraButton = workflowCameraView.findViewById<Button>(R.id.enableCameraBtn)
                    enableCameraButton.text = cameraConfiguration[param.key] as String
                }
                // Runs once for each of the two keys that is present, so with both present the
                // same background is built twice. A missing value falls back to the dimen or color
                // resource.
                HINT_BACKGROUND_COLOR, HINT_CORNER_RADIUS -> param.checkIfValuePresented {
                    val cornerRadius = if (cameraConfiguration.containsKey(HINT_CORNER_RADIUS.key))
                        cameraConfiguration[HINT_CORNER_RADIUS.key] as Int
                    else context!!.resources.getDimensionPixelSize(R.dimen.default_hint_corner_radius)
                    val bgColor = if (cameraConfiguration.containsKey(HINT_BACKGROUND_COLOR.key))
                        cameraConfiguration[HINT_BACKGROUND_COLOR.key] as Int
                    else ContextCompat.getColor(context!!, R.color.workflow_camera_hint_bg)
                    // A fresh drawable is built instead of changing the existing one, so no other
                    // view sharing the old background is affected.
                    val drawable = GradientDrawable()
                    drawable.shape = GradientDrawable.RECTANGLE
                    drawable.cornerRadius = cornerRadius.toFloat()
                    drawable.setColor(bgColor)
                    // Setting the background property needs API 16; older devices use the
                    // deprecated setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        workflowCameraView.findViewById<TextView>(R.id.hint).background = drawable
                    } else {
                        @Suppress("DEPRECATION")
                        workflowCameraView.findViewById<TextView>(R.id.hint).setBackgroundDrawable(drawable)
                    }
                }
                else -> {
                    // ignore this case
                }
            }
        }
    }

    /**
     * Returns true after running the block when the key exists and null otherwise;
     * applyConfiguration ignores the result. The block always receives true, and the blocks above
     * ignore that argument and read the map themselves.
     */
    private fun WorkflowScannerConfigurationParams.checkIfValuePresented(block: (Any) -> Unit): Boolean? {
        return if (cameraConfiguration.containsKey(key)) {
            block(true)
            true
        } else null
    }

    /**
     * Does not read grantResults; the presenter checks the permission again itself, for both grant
     * and denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSIONS_REQUEST_CAMERA -> {
                workflowCameraPresenter.checkCameraPermission()
            }
        }
    }

    /**
     * Does nothing when detached. When Android reports that a rationale should be shown, no
     * request is made here. The rationale check is false before the first request and also after
     * the user chose not to be asked again. In that second case the system denies without a
     * dialog, and the answer still arrives in onRequestPermissionsResult.
     */
    fun requestCameraPermission() {
        if (activity != null) {
            val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity!!, Manifest.permission.CAMERA)
            if (!shouldShowRequestPermissionRationale) {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSIONS_REQUEST_CAMERA)
            }
        }
    }

    /**
     * Each node pairs a predicate on the navigation argument with an action on the bound
     * WorkflowScannerActivity. The nodes come from companion functions so they can be passed to
     * the superclass constructor.
     */
    private class CameraNavigator : NodeNavigator<WorkflowScannerActivity>(List.list(cancelSnapping(), cancelSnappingLicenseInvalid(), finishWorkflow(), playBeep(), activateCameraPermission(), requestCameraPermission())) {
        companion object {
            private fun cancelSnapping(): NodeNavigator.NavigationNode<WorkflowScannerActivity> {
                // Nodes.anyOf matches the listed marker string; this node forwards it to the
                // activity's cancelSnapping.
                return Nodes.actionNode<WorkflowScannerActivity>(
                        Nodes.anyOf(List.list<Any>("NAVIGATE_CANCEL_SNAPPING")),
                        { activity, _ -> activity.cancelSnapping() }
                )
            }

            private fun playBeep(): NodeNavigator.NavigationNode<WorkflowScannerActivity> {
                // Routes the beep marker to the activity's playBeep.
                return Nodes.actionNode<WorkflowScannerActivity>(
                        Nodes.anyOf(List.list<Any>("NAVIGATE_PLAY_BEEP")),
                        { activity, _ -> activity.playBeep() }
                )
            }

            private fun cancelSnappingLicenseInvalid(): NodeNavigator.NavigationNode<WorkflowScannerActivity> {
                // Separate marker for cancelling with an invalid license, sent to its own activity
                // method.
                return Nodes.actionNode<WorkflowScannerActivity>(
                        Nodes.anyOf(List.list<Any>("NAVIGATE_CANCEL_LICENSE_INVALID")),
                        { activity, _ -> activity.cancelSnappingLicenseInvalid() }
                )
            }

            private fun finishWorkflow(): NodeNavigator.NavigationNode<WorkflowScannerActivity> {
                // Matches by type rather than by marker string: any Workflow argument is passed on
                // to the activity's finishWorkflow.
                return Nodes.actionNode<WorkflowScannerActivity>(
                        F<Any, Boolean> { it is Workflow },
                        { activity, workflow ->
                            activity.finishWorkflow(workflow as Workflow)
                        }
                )
            }

            private fun activateCameraPermission(): NodeNavigator.NavigationNode<WorkflowScannerActivity> {
                // Forwards the settings marker to the activity's openCameraPermissionSettings.
                return Nodes.actionNode<WorkflowScannerActivity>(
                        Nodes.anyOf(List.list<Any>("NAVIGATE_CAMERA_PERMISSION_SETTINGS")),
                        { activity, _ -> activity.openCameraPermissionSettings() }
                )
            }

            private fun requestCameraPermission(): NodeNavigator.NavigationNode<WorkflowScannerActivity> {
                // Routes the request marker to the activity's requestCameraPermission, which is a
                // different method from this fragment's method of the same name.
                return Nodes.actionNode<WorkflowScannerActivity>(
                        Nodes.anyOf(List.list<Any>("NAVIGATE_REQUEST_CAMERA_PERMISSION")),
                        { activity, _ -> activity.requestCameraPermission() }
                )
            }
        }
    }
}
