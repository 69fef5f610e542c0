/*
 * Hosts the navigation host and a bottom bar whose home item pops the back stack down to the home
 * destination. Fragments call the other methods to hide, show or test the bar, and these work only
 * after onCreate has set navView.
 */
package com.gallabex.shouxie

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.navigation.findNavController

class MainActivity : FragmentActivity() {

    private lateinit var navView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        navView = findViewById(R.id.nav_view)
        // 首页: 回到首页
        findViewById<View>(R.id.navigation_home_item).setOnClickListener {
            findNavController(R.id.nav_host_fragment).popBackStack(R.id.navigation_home, false)
        }
    }

    fun hideBottomNavigationView() {
        navView.visibility = View.GONE
    }

    fun showBottomNavigationView() {
        navView.visibility = View.VISIBLE
    }

    fun isShowing(): Boolean {
        return navView.visibility == View.VISIBLE
    }
}
