/*
 * Builds the intent for the screen named by -Dscreen and starts that activity through its whole
 * setup lifecycle. It then advances the main looper: after 200 ms it prints the texts on screen,
 * and after three more seconds it prints whether the screen is finishing, plus the result code and
 * extras it recorded.
 */
package io.gallero.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.gallero.sdk.persistence.DraftPagesRepository
import io.gallero.sdk.persistence.PageFileStorage
import io.gallero.sdk.persistence.PageStorageProcessor
import io.gallero.sdk.ui.entity.workflow.ScanBarCodeWorkflowStep
import io.gallero.sdk.ui.entity.workflow.ScanDocumentPageWorkflowStep
import io.gallero.sdk.ui.entity.workflow.Workflow
import io.gallero.sdk.ui.view.barcode.BarcodeScannerActivity
import io.gallero.sdk.ui.view.camera.DocumentScannerActivity
import io.gallero.sdk.ui.view.edit.CroppingActivity
import io.gallero.sdk.ui.view.edit.configuration.CroppingConfiguration
import io.gallero.sdk.ui.view.hic.HealthInsuranceCardScannerActivity
import io.gallero.sdk.ui.view.hic.configuration.HealthInsuranceCardScannerConfiguration
import io.gallero.sdk.ui.view.workflow.WorkflowScannerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts one screen as an app would, with the CAMERA permission granted, lets it run for a few
 * seconds and prints what it shows and the result it ends with. Not part of the test run:
 * mvn test -Dtest=ScreenLauncher -Dscreen=<hic|document|workflow|cropping|barcode> -Dcamera.scene=<image>
 */
@RunWith(RobolectricTestRunner::class)
class ScreenLauncher {

    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        // Granted before the activity is built, so the screen's first permission check already
        // sees CAMERA.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        // A missing -Dscreen reaches the else branch as 'null' and stops with the list of names.
        val intent = when (val screen = System.getProperty("screen")) {
            "hic" -> HealthInsuranceCardScannerActivity.newIntent(context, HealthInsuranceCardScannerConfiguration())
            "document" -> DocumentScannerActivity.newIntent(context, emptyMap())
            "workflow" -> WorkflowScannerActivity.newIntent(context,
                    Workflow(listOf(ScanDocumentPageWorkflowStep("Document", "Scan the page"), ScanBarCodeWorkflowStep("Barcode", "Scan the code"))),
                    emptyMap(), HashMap())
            "cropping" -> CroppingActivity.newIntent(context, CroppingConfiguration().apply {
                // Only the cropping screen needs an image. Its bytes are stored as a draft page
                // with no turn, scale 1, no polygon hints, the full area and no size limit, and
                // that page is set on the configuration.
                val scene = File(System.getProperty("camera.scene") ?: error("-Dcamera.scene is needed")).readBytes()
                setPage(DraftPagesRepository(PageFileStorage(context)).addTakenPicture(scene, 0, 1f, emptyList(),
                        RectF(0f, 0f, 1f, 1f), PageStorageProcessor.Configuration.Size.NO_LIMIT))
            })
            "barcode" -> BarcodeScannerActivity.newIntent(context)
            else -> error("Unknown screen '$screen': use hic, document, workflow, cropping or barcode")
        }
        // Every newIntent names its activity class explicitly, so the class to build is read back
        // from the intent's component.
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        val activity = controller.get()
        // Robolectric's paused looper runs posted work only when its clock moves, so this lets the
        // first layout and view updates happen before texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        println("Screen shows: " + visibleTexts(activity.window.decorView))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val result = shadowOf(activity)
        // Prints null extras when no result intent was set.
        println("Finished: ${activity.isFinishing}, result code: ${result.resultCode}, extras: " +
                result.resultIntent?.extras?.let { extras -> extras.keySet().associateWith { extras.get(it) } })
    }

    /**
     * Walks the tree depth-first in child order. A non-visible view cuts off its whole subtree, so
     * checking each view's own flag is enough. TextViews, buttons among them, give their text
     * unless blank, and other leaves give nothing.
     */
    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
