/*
 * Lets the user type text and tune rendering numbers, then encodes both into a query URL for a
 * remote handwriting generator, either as an in-app preview or as a system download. onViewCreated
 * reloads the numeric fields, ziti and kaiguan from a preferences file, overriding their
 * initializers. The two request builders read those fields at click time and pass them through
 * buildUrl. A background request started in onCreateView sets payed from the server status and a
 * locally stored flag. The preview and download buttons share one click counter and send the user
 * to a pay screen once it reaches a threshold while payed is false.
 */
package com.gallabex.shouxie.page1

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.github.ybq.android.spinkit.SpinKitView
import com.gallabex.shouxie.MainActivity
import com.gallabex.shouxie.R
import com.gallabex.shouxie.SharePayed
import com.gallabex.shouxie.databinding.FragmentHomeBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Valid only between onCreateView assigning _binding and onDestroyView clearing it; reading it
     * outside that window throws through the !! operator.
     */
    private val binding get() = _binding!!
    private lateinit var spinKitView: SpinKitView
    private lateinit var settingButton: Button
    private lateinit var sharedPreferences: SharedPreferences
    private lateinit var editText: EditText
    private lateinit var homeViewModel: HomeViewModel
    /**
     * Starts false and is set from the IO coroutine with no waiting on the click side, so a click
     * before the status request finishes sees false.
     */
    var payed: Boolean = false

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // 使用 ViewModelProvider 来获取 ViewModel
        homeViewModel = ViewModelProvider(this).get(HomeViewModel::class.java)
        // attachToRoot is false because the fragment framework adds the returned root to the
        // container itself.
        _binding = FragmentHomeBinding.inflate(inflater, container, false)

        val view = binding.root
        settingButton = view.findViewById(R.id.button_setting)
        settingButton.setOnClickListener {
            val navController = findNavController()
            navController.navigate(R.id.action_navigation_home_to_settingFragment)
        }
        // 使用 CoroutineScope 启动协程
        CoroutineScope(Dispatchers.IO).launch {
            val client = OkHttpClient()

            val request =
                    Request.Builder()
                            .url("http://www.paycheck.example/panduanzhifu/shouxie.php?channel=oppo")
                            .build()

            // use closes the response when the block ends; a non-2xx status throws before payed is
            // touched.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")

                val responseBody = response.body?.string()
                val json = JSONObject(responseBody)
                // On a "payed" status the flag is stored as "1" first, so the read below finds it
                // non-blank and payed becomes true. Any other status only re-reads the stored
                // flag, so a paid state saved earlier still yields true.
                if (json.getString("status") == "payed") {
                    SharePayed.putString("payed", "1", requireContext())
                    val bb = SharePayed.getString("payed", requireContext())
                    Log.d("aaa", bb.toString())
                    if (bb.isNullOrBlank()) {
                        Log.d("aaa", "没付费")
                        payed = false
                    } else {
                        Log.d("aaa", "付费了")
                        payed = true
                    }
                } else {
                    val bb = SharePayed.getString("payed", requireContext())
                    Log.d("aaa", bb.toString())
                    if (bb.isNullOrBlank()) {
                        Log.d("aaa", "没付费")
                        payed = false
                    } else {
                        Log.d("aaa", "付费了")
                        payed = true
                    }
                }
            }
        }

        // Observes with the view's lifecycle owner so the observer is removed with the view; the
        // empty body ignores every update.
        homeViewModel.text.observe(viewLifecycleOwner) {
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Values stored under these keys take priority; each default matches its field initializer
        // except ziti, whose default here is "ziti1.ttf" rather than the declared font name.
        sharedPreferences =
                requireContext().getSharedPreferences(
                        "YourPreference",
                        Context.MODE_PRIVATE
                )

        // 初始化变量
        canshu1 = sharedPreferences.getInt("canshu1", 2481)
        canshu2 = sharedPreferences.getInt("canshu2", 3507)
        canshu3 = sharedPreferences.getInt("canshu3", 124)
        canshu4 = sharedPreferences.getInt("canshu4", 200)
        canshu5 = sharedPreferences.getInt("canshu5", 50)
        canshu6 = sharedPreferences.getInt("canshu6", 50)
        canshu7 = sharedPreferences.getInt("canshu7", 50)
        canshu8 = sharedPreferences.getInt("canshu8", 50)
        canshu9 = sharedPreferences.getInt("canshu9", 5)
        canshu10 = sharedPreferences.getInt("canshu10", 2)
        canshu11 = sharedPreferences.getInt("canshu11", 2)
        canshu12 = sharedPreferences.getInt("canshu12", 3)
        canshu13 = sharedPreferences.getInt("canshu13", 3)
        canshu14 = sharedPreferences.getInt("canshu14", 5)
        canshu15 = sharedPreferences.getInt("canshu15", 1)
        canshu16 = sharedPreferences.getInt("canshu16", 1)
        canshu17 = sharedPreferences.getInt("canshu17", 30)
        // getString returns a nullable type, and toString turns it into a plain String; with a
        // non-null default present, the stored value or the default comes back.
        ziti = sharedPreferences.getString("ziti", "ziti1.ttf").toString()
        kaiguan = sharedPreferences.getString("kaiguan", "true").toString()

        // Keeps line spacing above font size, for example font 124 with a stored spacing of 100
        // becomes 134; this is applied only when loading.
        if (canshu4 <= canshu3) {
            canshu4 = canshu3 + 10
        }

        val shangseButton: Button = view.findViewById(R.id.yourButton)
        val canshuButton: Button = view.findViewById(R.id.yourButton7)
        val previewButton: Button = view.findViewById(R.id.yourButton6)
        val downloadButton: Button = view.findViewById(R.id.yourButton5)
        editText = view.findViewById(R.id.editText)
        // Restores the text that onPause saved; with nothing stored the empty default leaves the
        // field blank.
        val savedText = sharedPreferences.getString("editTextContent", "")
        editText.setText(savedText)
        shangseButton.setOnClickListener {
            val navController = findNavController()
            navController.navigate(R.id.shangseFragment)
        }
        canshuButton.setOnClickListener {
            val navController = findNavController()
            navController.navigate(R.id.canshuFragment)
        }
        // Preview and download share CLICK_COUNT in APP_PREFERENCES, so clicks on either button
        // count toward both limits.
        previewButton.setOnClickListener {
            val prefs = requireActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
            val clickCount = prefs.getInt("CLICK_COUNT", 0)
            // Preview is blocked from the 10th counted click onward unless payed; the counter
            // grows only on allowed clicks, so a blocked click leaves it unchanged.
            if (clickCount >= 10 && !payed) {
                val navController = findNavController()
                navController.navigate(R.id.payFragment)
            } else {
                postHandwritingData(editText.text.toString())
                // Increment the click count to track further usage
                prefs.edit().putInt("CLICK_COUNT", clickCount + 1).apply()
                Log.d("aaa", prefs.getInt("CLICK_COUNT", 0).toString())
            }
        }
        downloadButton.setOnClickListener {
            val prefs = requireActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
            val clickCount = prefs.getInt("CLICK_COUNT", 0)
            // The lower limit means that after 5 counted clicks of any kind, for example 5
            // previews, download routes to the pay screen while preview still works until 10.
            if (clickCount >= 5 && !payed) {
                val navController = findNavController()
                navController.navigate(R.id.payFragment)
            } else {
                downloadHandwritingData(editText.text.toString())
                // Increment the click count to track further usage
                prefs.edit().putInt("CLICK_COUNT", clickCount + 1).apply()
                Log.d("aaa", prefs.getInt("CLICK_COUNT", 0).toString())
            }
        }
    }

    /**
     * These defaults apply until onViewCreated overwrites them from preferences; canshu14 is sent
     * multiplied by 0.01, so 5 becomes 0.05.
     */
    var canshu1 = 2481 // 图片宽
    var canshu2 = 3507 // 图片高
    var canshu3 = 124 // 字体大小
    var canshu4 = 200 // 行间距
    var canshu5 = 50 // 上边距
    var canshu6 = 50 // 下边距
    var canshu7 = 50 // 左边距
    var canshu8 = 50 // 右边距
    var canshu9 = 5 // 行间距偏差
    var canshu10 = 2 // 字体大小偏差
    var canshu11 = 2 // 字间距偏差
    var canshu12 = 3 // 横向扰动
    var canshu13 = 3 // 纵向扰动
    var canshu14 = 5 // 旋转扰动（乘以0.01）
    var canshu15 = 1 // 字间距
    var canshu16 = 1
    var canshu17 = 30
    var ziti = "千图纤墨体.ttf" // 字体
    /**
     * Sent verbatim as add_underline, so only the stored string matters, not a parsed boolean.
     */
    var kaiguan = "true"

    /**
     * Clearing the reference lets the old view hierarchy be released while the fragment instance
     * lives on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * The bottom navigation is hidden first and shown again only when MainActivity's isShowing()
     * returns false.
     */
    override fun onStart() {
        super.onStart()
        (activity as MainActivity).hideBottomNavigationView()
        if (!(activity as MainActivity).isShowing()) {
            (activity as MainActivity).showBottomNavigationView()
        }
    }

    /**
     * Does not fetch anything itself; it builds the preview URL and passes it under the key "new"
     * to touxiangFragment. Empty input is replaced by a default line, and the full text is sent
     * even though the toast mentions a 50-character limit.
     */
    fun postHandwritingData(textValue: String) {

        val defaultText = "花谢花飞花满天，红消香断有谁怜。"
        val textToSubmit = if (textValue.isEmpty()) defaultText else textValue
        Toast.makeText(context, "预览效果仅显示前50个字", Toast.LENGTH_LONG).show()
        // The font is sent without its extension, for example "ziti1.ttf" becomes "ziti1", whereas
        // the download request sends the full file name under font_option.
        val queryParams =
                mapOf(
                        "text" to textToSubmit,
                        "font_size" to canshu3.toString(),
                        "line_spacing" to canshu4.toString(),
                        "width" to canshu1.toString(),
                        "height" to canshu2.toString(),
                        "top_margin" to canshu5.toString(),
                        "bottom_margin" to canshu6.toString(),
                        "left_margin" to canshu7.toString(),
                        "right_margin" to canshu8.toString(),
                        "line_spacing_sigma" to canshu9.toString(),
                        "font_size_sigma" to canshu10.toString(),
                        "word_spacing_sigma" to canshu11.toString(),
                        "perturb_x_sigma" to canshu12.toString(),
                        "perturb_y_sigma" to canshu13.toString(),
                        "perturb_theta_sigma" to (canshu14 * 0.01).toString(),
                        "word_spacing" to canshu15.toString(),
                        "font" to ziti.replace(".ttf", ""),
                        "add_underline" to kaiguan
                )
        val url = buildUrl("http://handwriting.example/shouxie/generate", queryParams)
        val bundle = Bundle()
        bundle.putString("new", url)
        Log.d("aaa", url)

        findNavController().navigate(R.id.touxiangFragment, bundle)


    }

    /**
     * Builds the same parameters as the preview plus download_all, then hands the URL to the
     * system DownloadManager instead of navigating.
     */
    fun downloadHandwritingData(textValue: String) {

        val defaultText = "花谢花飞花满天，红消香断有谁怜。"
        var textToSubmit = if (textValue.isEmpty()) defaultText else textValue
        // Input longer than 1000 characters is cut to its first 1000, for example 1500 becomes
        // 1000. Only non-empty user text can exceed the limit, because the default line is short.
        if (textToSubmit.length > 1000) {
            Toast.makeText(context, "单次只支持生成前一千字，超出部分请分多次生成", Toast.LENGTH_LONG).show()
            // Reduce the text length to 1000 if it's longer
            textToSubmit = textValue.substring(0, 1000)
        }
        val queryParams =
                mapOf(
                        "text" to textToSubmit,
                        "font_size" to canshu3.toString(),
                        "line_spacing" to canshu4.toString(),
                        "width" to canshu1.toString(),
                        "height" to canshu2.toString(),
                        "top_margin" to canshu5.toString(),
                        "bottom_margin" to canshu6.toString(),
                        "left_margin" to canshu7.toString(),
                        "right_margin" to canshu8.toString(),
                        "line_spacing_sigma" to canshu9.toString(),
                        "font_size_sigma" to canshu10.toString(),
                        "word_spacing_sigma" to canshu11.toString(),
                        "perturb_x_sigma" to canshu12.toString(),
                        "perturb_y_sigma" to canshu13.toString(),
                        "perturb_theta_sigma" to (canshu14 * 0.01).toString(),
                        "word_spacing" to canshu15.toString(),
                        "font_option" to ziti,
                        "add_underline" to kaiguan,
                        "download_all" to "true"
                )
        val url = buildUrl("http://handwriting.example/shouxie/generate", queryParams)
        // The system download service fetches the URL in the background and posts a notification
        // that stays visible after completion; the fragment does not need to stay alive for the
        // transfer.
        val request =
                DownloadManager.Request(Uri.parse(url))
                        .setTitle("手写文件.zip")
                        .setDescription("Downloading handwriting image.")
                        .setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                        )
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)

        // Obtain the DownloadManager service via requireContext().
        val downloadManager =
                requireContext().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns a download id that is not kept, so this code does not track the transfer
        // afterward.
        downloadManager.enqueue(request)
        Toast.makeText(context, "下载已完成，您可以在通知栏查看", Toast.LENGTH_LONG).show()
    }

    /**
     * appendQueryParameter percent-encodes each key and value, so Chinese text, spaces and symbols
     * reach the server intact. Parameters follow map iteration order, which for mapOf is insertion
     * order. Any query already present in baseUrl is kept.
     */
    fun buildUrl(baseUrl: String, params: Map<String, String>): String {
        val uriBuilder = Uri.parse(baseUrl).buildUpon()
        for ((key, value) in params) {
            uriBuilder.appendQueryParameter(key, value)
        }
        return uriBuilder.build().toString()
    }

    /**
     * Saves the current text so onViewCreated can restore it; this relies on sharedPreferences and
     * editText already being set, which happens in onViewCreated before the fragment can pause.
     */
    override fun onPause() {
        super.onPause()

        val editor = sharedPreferences.edit()
        editor.putString("editTextContent", editText.text.toString())
        editor.apply()
    }
}
