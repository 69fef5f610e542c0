/*
 * Hand-built view binding for fragment_home; the private constructor leaves inflate as the only
 * way to get one, and root is whatever the inflater returns.
 */
package com.gallabex.shouxie.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.gallabex.shouxie.R

// fragment_home.xml 的视图绑定 (no view binding plugin runs in this build)
class FragmentHomeBinding private constructor(val root: View) {

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentHomeBinding {
            return FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attachToParent))
        }
    }
}
