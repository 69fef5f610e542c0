/*
 * Previews a handwriting image. onCreateView returns a bare ImageView at once, while an IO
 * coroutine fetches the URL passed in the "new" argument with OkHttp, decodes the body and hands
 * the bitmap to the main thread.
 */
package com.gallabex.shouxie

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

// 预览: 显示 HomeFragment 以 "new" 传来的手写图片
class TouxiangFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val imageView = ImageView(requireContext())
        val url = requireArguments().getString("new").toString()
        // The scope belongs to no lifecycle, so the download keeps running even after the view is
        // gone.
        CoroutineScope(Dispatchers.IO).launch {
            val request = Request.Builder().url(url).build()
            OkHttpClient().newCall(request).execute().use { response ->
                val bitmap = BitmapFactory.decodeStream(response.body?.byteStream())
                withContext(Dispatchers.Main) {
                    imageView.setImageBitmap(bitmap)
                }
            }
        }
        return imageView
    }
}
