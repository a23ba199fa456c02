package io.gallero.sdk.ui.view.workflow

import android.content.Context
import android.util.AttributeSet
import net.doo.snap.ui.PolygonView

/** The polygon of the page that the workflow camera detects, drawn in its colours. */
class WorkflowPolygonView(context: Context, attrs: AttributeSet? = null) : PolygonView(context, attrs)
