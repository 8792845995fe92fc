/*
 * Adds nothing to AppCompatTextView. @JvmOverloads generates the one-, two- and three-argument
 * constructors that code and layout inflation call.
 */
package com.privivex.app.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class FontText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr)
