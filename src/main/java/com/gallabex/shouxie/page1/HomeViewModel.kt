/*
 * Offers text as read-only LiveData that starts with no value.
 */
package com.gallabex.shouxie.page1

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel() {

    val text: LiveData<String> = MutableLiveData()
}
