/*
 * Keeps a page id and its polygon. The polygon is flattened when the page is built and rebuilt as
 * points on every read.
 */
package io.gallero.sdk.persistence

import android.graphics.PointF
import java.io.Serializable

/**
 * A stored page: its files live in [PageFileStorage] under [pageId]. The polygon (0..1
 * coordinates of the original image) is kept as plain floats so that the page is Serializable.
 */
class Page(val pageId: String, polygon: List<PointF> = emptyList()) : Serializable {

    /**
     * Points are stored in order as x, y pairs: [(0.1, 0.2), (0.9, 0.2)] becomes [0.1, 0.2, 0.9,
     * 0.2].
     */
    private val points: FloatArray = polygon.flatMap { listOf(it.x, it.y) }.toFloatArray()

    /**
     * Each read builds new PointF objects, so changing a returned point leaves the page unchanged.
     */
    val polygon: List<PointF>
        get() = (points.indices step 2).map { PointF(points[it], points[it + 1]) }
}
