/*
 * Shrinks and fades ViewPager pages by their distance from the centre, so the current page is full
 * size and opaque while its neighbours sit at 90% scale and 60% alpha.
 */
package com.privivex.app.utils

import android.view.View
import androidx.viewpager.widget.ViewPager
import kotlin.math.abs
import kotlin.math.max

class TariffPagerTransformer : ViewPager.PageTransformer {

    companion object {
        private const val MIN_SCALE = 0.9f
        private const val MIN_ALPHA = 0.6f
    }

    override fun transformPage(page: View, position: Float) {
        if (position < -1f || position > 1f) {
            page.alpha = MIN_ALPHA
            page.scaleX = MIN_SCALE
            page.scaleY = MIN_SCALE
        } else {
            // At position 0.5, scale comes out 0.95 and alpha 0.8.
            val factor = 1f - abs(position)
            val scale = max(MIN_SCALE, MIN_SCALE + (1f - MIN_SCALE) * factor)
            page.scaleX = scale
            page.scaleY = scale
            page.alpha = MIN_ALPHA + (1f - MIN_ALPHA) * factor
        }
    }
}
