// Stand-in for the Android-SpinKit library (served by no registry reachable here): HomeFragment only names this type.
package com.github.ybq.android.spinkit

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A plain ProgressBar, unlike the library's view, which draws SpinKit's animated sprite.
 */
class SpinKitView(context: Context, attrs: AttributeSet?) : ProgressBar(context, attrs)
