package io.gallero.sdk.ui.view.camera

import io.gallero.sdk.persistence.Page

/** Navigation event: the document scanner is done with these pages. */
data class CloseSnapping(val pages: List<Page>)
