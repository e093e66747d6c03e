/*
 * Hosts one WebView that loads the URL carried in the fragment's TileAdapterModel argument, and
 * turns navigation to URLs containing certain keywords into native app actions. When the base
 * profile LiveData emits, loadApp calls initData. initData builds and configures a fresh WebView,
 * publishes it in AppSchema, attaches the Callback client and a chrome client, and loads the URL
 * with the user id put in place of {token}. Callback stops loads whose URL contains keywords such
 * as getfile, openexam or webrtc, and onPageFinished parses URLs with those keywords into EventBus
 * events or click-event objects. The chrome client drives the wave loading indicator and the
 * file-chooser flow, whose pending callbacks are completed in onActivityResult. EventBus messages
 * received between onStart and onStop close the page, rotate the screen, print to PDF or pass
 * header values to the page's JavaScript.
 */
package org.welvoria.school.mvvm.ui.fragment.webview

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.CompositePermissionListener
import com.karumi.dexter.listener.single.DialogOnDeniedPermissionListener
import com.karumi.dexter.listener.single.PermissionListener
import com.webviewtopdf.PdfView

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.random.Random

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request

import org.welvoria.school.R
import org.welvoria.school.controller.MApp
import org.welvoria.school.controller.api.ApiService
import org.welvoria.school.controller.utils.openFile
import org.welvoria.school.controller.myclasses.webviewbridge.WebJSBridge
import org.welvoria.school.databinding.FrgWebBinding
import org.welvoria.school.model.TileAdapterModel
import org.welvoria.school.model.eventBus.Event
import org.welvoria.school.model.eventBus.LoadAppEvent
import org.welvoria.school.model.eventBus.PushEvent
import org.welvoria.school.model.eventBus.WebViewEvent
import org.welvoria.school.mvvm.appUtils.checkFileDownloadPermissionFromUrl
import org.welvoria.school.mvvm.appUtils.getBaseUrlFormFullUrl
import org.welvoria.school.mvvm.appUtils.getFullUrl
import org.welvoria.school.mvvm.appUtils.isBaseUrl
import org.welvoria.school.mvvm.appUtils.setQueryParamsAtTemplateResult
import org.welvoria.school.mvvm.appUtils.showDownloadDialog
import org.welvoria.school.mvvm.appUtils.showMessage
import org.welvoria.school.mvvm.appUtils.showPermissionMessage
import org.welvoria.school.mvvm.data.models.constants.EPUB_EXTENSION
import org.welvoria.school.mvvm.data.models.constants.ON_BACK_PRESS
import org.welvoria.school.mvvm.data.models.local.KeyValue
import org.welvoria.school.mvvm.data.models.local.profile.Profile
import org.welvoria.school.mvvm.data.models.local.webrtc.WebRTCCallData
import org.welvoria.school.mvvm.data.repository.webview.WebViewRepository
import org.welvoria.school.mvvm.schema.AppSchema
import org.welvoria.school.mvvm.ui.activity.main.MainActivity
import org.welvoria.school.mvvm.ui.base.BaseViewModelFactory
import org.welvoria.school.mvvm.ui.base.BaseFragment
import org.welvoria.school.mvvm.util.scaleView
import org.welvoria.school.mvvm.util.Utils
import org.welvoria.school.mvvm.util.eventClickUtils.ClickEventImp
import org.welvoria.school.mvvm.util.eventClickUtils.clickEvents.ExFileEventClick
import org.welvoria.school.mvvm.util.eventClickUtils.clickEvents.ExLinkEventClick
import org.welvoria.school.mvvm.util.eventClickUtils.clickEvents.RtcCallEventClick
import org.welvoria.school.mvvm.util.eventClickUtils.clickEvents.SimpleClickEvent
import org.welvoria.school.mvvm.util.permission.checkWriteStoragePermission
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Create it through newInstance. The data property reads the "data" argument with requireArguments
 * and casts it to TileAdapterModel, so a fragment without that bundle throws the first time data
 * is read.
 */
class WebFragment : BaseFragment() {
    /**
     * Request code shared by both file-chooser paths; onActivityResult checks it before completing
     * a callback, and requestFilePermission also passes the value 1.
     */
    private val fileChooserRequestCode = 1
    /**
     * Pending single-Uri callback from the legacy openFileChooser path; onActivityResult delivers
     * one Uri or null to it and then clears it.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending multi-Uri callback from onShowFileChooser. WebView expects exactly one
     * onReceiveValue call per request, so a new chooser first answers any earlier one with null,
     * and onActivityResult clears it after delivering.
     */
    private var uploadMessages: ValueCallback<Array<Uri>>? = null
    /**
     * When true, both chooser intents ask for multiple selection, and onActivityResult reads
     * ClipData items when the result has no single data string.
     */
    private var multipleFiles = false
    /**
     * Updated on each Back key-down seen by Callback.shouldOverrideKeyEvent. It records whether
     * the WebView had history to go back to at that moment.
     */
    var canGoBack = false
    /**
     * initData replaces this with the WebView that is actually added to the layout. printAsPDF,
     * the retry button and the header injection act on whichever instance the field holds when
     * they run.
     */
    lateinit var content_web_view: WebView
    lateinit var binding: FrgWebBinding

    /**
     * file: URI string of the temp photo made for the camera intent; onActivityResult returns it
     * when the result Intent carries no data.
     */
    private var cameraPhotoPath: String? = null
    /**
     * Toggled by rotateScreen. onStop forces portrait but leaves this flag alone, so onStart can
     * re-apply landscape and the hidden header after a stop and restart.
     */
    private var landScapeOrientation = false
    /**
     * Cleared in onCreateView and onPageStarted, and set in onPageFinished just before the URL
     * checks that test it.
     */
    private var loaded = false
    private var pageCount = 0
    /**
     * Latest progress from the chrome client, from 0 to 100. showConnectionError shows the panel
     * only while this is below 10, so an error reported after the page has mostly rendered does
     * not cover it.
     */
    private var webPageLoadPercent = 0

    lateinit var webViewModel: WebViewModel

    private var baseUrl = ""

    private val data by lazy { requireArguments().getSerializable("data") as TileAdapterModel }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        BaseViewModelFactory(
            MApp.applicationContext(),
            WebViewRepository(MApp.database!!)
        ).create(WebViewModel::class.java)

        if (data.eventData.contains("file:///"))
            binding.flWaitingWeb.visibility = View.INVISIBLE

        // Color.parseColor throws IllegalArgumentException on a malformed string, so the stored
        // bar colour must be a valid colour such as #RRGGBB.
        val baseBarColor = mainViewModel.getBaseBarColor()
        if (baseBarColor != null) {
            binding.waveViewLoading.waveViewLoading.waveColor =
                Color.parseColor(baseBarColor)
        }

        binding.waveViewLoading.waveViewLoading.startAnimation()
        // Sets the lateinit field so the retry listener below has an instance before the profile
        // arrives; initData later replaces it.
        content_web_view = WebView(requireActivity())
        loadApp()

        // Retry restarts the wave, hides the error panel and reloads whatever URL the current
        // WebView last loaded.
        binding.pvConnectionProblem.btnRetry.setOnClickListener {
            binding.waveViewLoading.waveViewLoading.startAnimation()
            hideConnectionError()
            content_web_view.reload()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Cleared so a recreated view starts out as not loaded.
        loaded = false
        binding = FrgWebBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Completes the pending file-chooser callback. On Lollipop and newer the result is, in order:
     * the camera photo path when the Intent has no data, the Intent's data string, or the ClipData
     * items when multiple selection is on. A cancel or a different request code leaves results
     * null. Older versions hand back the single data Uri, or null, through uploadMessage.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri>? = null
            // Only a successful result for the chooser request fills results; otherwise the
            // callback below gets null, which WebView treats as a cancelled pick.
            if (resultCode == Activity.RESULT_OK && requestCode == fileChooserRequestCode) {
                if (this.uploadMessages == null) return

                // Camera captures that write to EXTRA_OUTPUT return no data, so the Uri is rebuilt
                // from the temp file path saved before the chooser opened.
                if (data == null || data.data == null) {
                    if (cameraPhotoPath != null) {
                        results = arrayOf<Uri>(Uri.parse(cameraPhotoPath))
                    }
                } else {
                    val dataString: String? = data.dataString
                    if (dataString != null) {
                        results = arrayOf<Uri>(Uri.parse(dataString))
                    } else {
                        if (multipleFiles) {
                            if (data.getClipData() != null) {
                                val numSelectedFiles = data.getClipData()?.itemCount
                                results = arrayOf<Uri>(Uri.parse("" + numSelectedFiles))
                                if (numSelectedFiles != null && numSelectedFiles > 0) {
                                    for (i in 0 until numSelectedFiles) {
                                        results[i] = data.getClipData()?.getItemAt(i)!!.uri
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Cleared after delivery because each chooser request may be answered only once; the
            // next onShowFileChooser then starts clean.
            uploadMessages!!.onReceiveValue(results)
            uploadMessages = null
        } else {
            if (requestCode != fileChooserRequestCode) return
            if (this.uploadMessage == null) return

            // A cancel or a missing Intent yields null, and null is still delivered so the page's
            // file input is released.
            val result = if (data == null || resultCode != Activity.RESULT_OK) null else data.data
            uploadMessage!!.onReceiveValue(result)
            uploadMessage = null
        }
    }

    /**
     * Creates an empty .jpg in the shared Pictures directory for the camera app to write into.
     * createTempFile adds a unique part after the prefix and throws IOException if the directory
     * cannot be written; onShowFileChooser catches that and drops the camera option.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        return File.createTempFile(
            imageFileName,
            ".jpg",
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        )
    }

    /**
     * Legacy openFileChooser path. It passes checkWriteStoragePermission a callback that opens a
     * picker for any content type. The picker's result comes back through onActivityResult under
     * fileChooserRequestCode.
     */
    private fun checkPermission() {
        checkWriteStoragePermission(requireActivity(), {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            if (multipleFiles && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }

            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.choose_file)),
                fileChooserRequestCode
            )
        })
    }

    private fun loadApp() {
        // Observed with the view lifecycle owner, so every emission of the base profile runs
        // initData and the connectivity check for that profile.
        mainViewModel.getBaseProfile().observe(viewLifecycleOwner, { profile ->
            baseUrl = data.eventData.getBaseUrlFormFullUrl() ?: ""
            initData(profile)

            if (!data.eventData.contains("file:///")) {
                if (MApp.appUtils().isNetworkAvailable(requireContext())) {
                    hideConnectionError()
                } else {
                    showConnectionError()
                }
            } else {
                hideConnectionError()
            }

        })
    }

    private fun hideConnectionError() {
        binding.pvConnectionProblem.root.visibility = View.GONE
    }

    private fun showConnectionError() {
        // Guarded by the progress value so a late error on a page that has already rendered does
        // not cover it.
        if (webPageLoadPercent < 10) {
            binding.pvConnectionProblem.root.visibility = View.VISIBLE
        }
    }

    private fun hideWaveLoading() {
        binding.flWaitingWeb.visibility = View.GONE
    }

    private fun showWaveLoading() {
        binding.flWaitingWeb.visibility = View.VISIBLE
    }

    private fun getAppDetails(): List<Profile> {
        // Returns every stored profile through the database's profile DAO; the !! throws if
        // MApp.database has not been set up.
        return MApp.database!!.profileDao.findAll()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initData(profile: Profile) {
        // Creates the WebView the page actually runs in, fills the container with it, then
        // configures and loads it.
        val params = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        content_web_view = WebView(requireActivity())
        content_web_view.layoutParams = params
        binding.llWebViewContainer.addView(content_web_view)

        // Remote WebView debugging is switched on only when the app's FLAG_DEBUGGABLE bit is set,
        // i.e. in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )

        // Published in the AppSchema singleton so other code can reach the live WebView; onDestroy
        // clears it.
        AppSchema.getInstance().contentWebView = content_web_view
        val contentWebSetting: WebSettings = content_web_view.settings
        contentWebSetting.domStorageEnabled = true
        contentWebSetting.useWideViewPort = true
        contentWebSetting.allowContentAccess = true
        contentWebSetting.javaScriptEnabled = true
        contentWebSetting.allowFileAccess = true
        contentWebSetting.javaScriptCanOpenWindowsAutomatically = true
        // Pages are always fetched fresh: LOAD_NO_CACHE and no application cache.
        contentWebSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        contentWebSetting.setAppCacheEnabled(false)
        // Page scripts can reach WebJSBridge as window.Android.
        content_web_view.addJavascriptInterface(WebJSBridge(), "Android")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For Lollipop and later
            contentWebSetting.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            content_web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // For KitKat
            content_web_view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            // Versions before KitKat draw the WebView in software.
            content_web_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        content_web_view.webViewClient = Callback()
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // For URLs that pass isBaseUrl, the map from getuserToken is sent as extra headers on this
        // first request only; later navigations inside the page are plain loads. Both branches put
        // the profile's userId in place of {token}, e.g. a URL ending in ?t={token} with userId 42
        // becomes ?t=42.
        if (data.eventData.isBaseUrl()) {
            content_web_view.loadUrl(
                data.eventData.replace("{token}", profile.userId.toString()),
                Utils.getInstance()
                    .getuserToken(MApp.appUtils().getMobile(MApp.applicationContext()), MApp.getDataParser().getAppKey())
            )
        } else {
            content_web_view.loadUrl(data.eventData.replace("{token}", profile.userId.toString()))
        }

        content_web_view.webChromeClient = object : WebChromeClient() {
            // Stores the percentage for showConnectionError and moves the wave. Above 90 percent
            // the wave is finished early for remote pages; onPageFinished calls endWaveAnimation
            // again.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                webPageLoadPercent = newProgress
                binding.waveViewLoading.waveViewLoading?.run {
                    setProgressValue(newProgress)
                    if (newProgress > 90) {
                        if (!data.eventData.contains("file:///"))
                            endWaveAnimation()
                    }
                }
            }

            override fun openFileChooser(
                uploadMsg: ValueCallback<Uri>,
                acceptType: String,
                capture: String
            ) {
                // Stores the single-Uri callback, then goes through the storage permission check
                // before the picker opens.
                uploadMessage = uploadMsg
                checkPermission()
            }

            // for Android 5.0
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // An earlier chooser request that is still pending is answered with null first,
                // because WebView waits for every filePathCallback to be completed.
                if (uploadMessages != null) {
                    uploadMessages!!.onReceiveValue(null)
                }
                uploadMessages = filePathCallback
                // Adds camera capture as an extra chooser option when some app resolves
                // ACTION_IMAGE_CAPTURE. The photo goes to a temp file whose path is kept in
                // cameraPhotoPath.
                var takePictureIntent: Intent? =
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                if (takePictureIntent!!.resolveActivity(requireActivity().packageManager) != null) {
                    var photoFile: File? = null
                    try {
                        photoFile = createImageFile()
                        takePictureIntent.putExtra("PhotoPath", cameraPhotoPath)
                    } catch (ignored: IOException) {
                    }
                    if (photoFile != null) {
                        cameraPhotoPath = "file:" + photoFile.absolutePath
                        takePictureIntent.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile)
                        )
                    } else {
                        // If the temp file could not be created, the camera option is dropped and
                        // only the content picker remains.
                        takePictureIntent = null
                    }
                }
                val contentSelectionIntent =
                    Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.setType("*/*")
                if (multipleFiles) {
                    contentSelectionIntent.putExtra(
                        Intent.EXTRA_ALLOW_MULTIPLE,
                        true
                    )
                }
                // EXTRA_INITIAL_INTENTS takes an array, so an empty one is passed when there is no
                // camera option.
                val intentArray: Array<Intent?>
                if (takePictureIntent != null) {
                    intentArray = arrayOf(takePictureIntent)
                } else {
                    intentArray = arrayOfNulls(0)
                }
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                startActivityForResult(chooserIntent, fileChooserRequestCode)
                // Returning true tells WebView the callback will be answered later, from
                // onActivityResult.
                return true
            }
        }
    }

    /**
     * Sets the wave to 100 and stops it. One second later it scales the waiting overlay from 1 to
     * 0 with scaleView. Both onProgressChanged and onPageFinished call it, so it can run more than
     * once for a page.
     */
    private fun endWaveAnimation() {
        binding.waveViewLoading.waveViewLoading?.run {
            setProgressValue(100)
            endAnimation()
            cancelAnimation()
        }

        Handler(Looper.getMainLooper()).postDelayed({
            binding.flWaitingWeb.scaleView(binding.waveViewLoading.waveViewLoading, 1f, 0f)
        }, 1000L)
    }

    /**
     * Switches between sensor landscape and sensor portrait and posts LoadAppEvent so the activity
     * hides the header or shows it again. The flag flips after the request, so the next call
     * reverses it.
     */
    private fun rotateScreen() {
        if (!landScapeOrientation) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            EventBus.getDefault().post(LoadAppEvent("HIDE_HEADER_FULL_SCREEN"))
        } else {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            EventBus.getDefault().post(LoadAppEvent("SHOW_HEADER"))
        }
        landScapeOrientation = !landScapeOrientation
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(Exception::class)
    fun onWebViewEvent(event: WebViewEvent) {
        // Delivered on the main thread, and only while registered between onStart and onStop;
        // messages not listed are ignored.
        when (event.message) {
            "WEB_CLOSE" -> EventBus.getDefault().post(PushEvent(ON_BACK_PRESS))
            "WEB_VIEW_ROTATE" -> rotateScreen()
            "WEB_VIEW_PRINT" -> btnSave()
            "SEND_HEADERS_INFO_TO_JS" -> {
                // Builds the arguments for the page's setHeaders function: the app key encrypted
                // with the mobile number, and the device id, both quoted as string literals, then
                // the app id inserted without quotes.
                val key = Utils.getInstance().encrypt(
                    MApp.getDataParser().getAppKey(),
                    MApp.appUtils().getMobile(MApp.applicationContext())
                )
                val deviceID = Utils.getInstance().getDeviceID()
                val appId = AppSchema.getInstance().getAppId()
                content_web_view.loadUrl(
                    "javascript:setHeaders('" + key + "','" + deviceID + "'," + appId + ");"
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registering here pairs with unregistering in onStop, so WebViewEvent messages reach only
        // a started fragment.
        EventBus.getDefault().register(this)
        if (landScapeOrientation) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            EventBus.getDefault().post(LoadAppEvent("HIDE_HEADER_FULL_SCREEN"))
        }
    }

    /**
     * Unregisters, then puts back the header and sensor portrait whatever landScapeOrientation
     * holds. The flag is kept for the next onStart.
     */
    override fun onStop() {
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().post(LoadAppEvent("SHOW_HEADER"))
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the AppSchema reference so the singleton does not hold the WebView after the
        // fragment is destroyed.
        if (AppSchema.getInstance().contentWebView != null) {
            AppSchema.getInstance().contentWebView = null
        }
    }

    /**
     * WebViewClient that shows errors for the starting URL, stops loads of keyword URLs, and turns
     * finished keyword URLs into native actions.
     */
    inner class Callback : WebViewClient() {

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            // Only a failure of the exact starting URL shows the panel; failing subresources are
            // ignored by this older callback.
            if (failingUrl == data.eventData) {
                showConnectionError()
            }
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only an HTTP error on the request that matches the starting URL counts; errors
                // on other resources leave the page as it is.
                if (request!!.url.toString() == data.eventData) {
                    showConnectionError()
                }
            }
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Certificate errors are never accepted: the load is cancelled and the connection
            // panel shown, subject to the progress guard.
            showConnectionError()
            handler?.cancel()

            super.onReceivedSslError(view, handler, error)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Any navigation whose URL contains an action keyword is stopped at once, so the page
            // stays put while onPageFinished checks the same keywords. getfile is tested first, so
            // a URL containing both getfile and simple stops as a file. openForum and webrtc are
            // matched here on the original casing, the rest on the lowercased URL.
            if (url!!.lowercase().contains("getfile")) {
                view!!.stopLoading();
            } else if (url.lowercase().contains("openexam")) {
                view!!.stopLoading();
            } else if (url.lowercase().contains("openpractice")) {
                view!!.stopLoading();
            } else if (url.lowercase().contains("feedback")) {
                view!!.stopLoading();
            } else if (url.contains("openForum")) {
                view!!.stopLoading();
            } else if (url.contains("webrtc")) {
                view!!.stopLoading();
            } else if (url.lowercase().contains("simple")) {
                view!!.stopLoading();
            } else {
                super.onLoadResource(view, url);
            }
            loaded = false;
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            // Applies the keyword filter to every subresource and stops the whole page load on a
            // match. Only openForum is matched on the original casing.
            val lowercaseUrl = url?.lowercase()
            if (lowercaseUrl!!.contains("getfile")) {
                view!!.stopLoading();
            } else if (lowercaseUrl.contains("openexam")) {
                view!!.stopLoading();
            } else if (lowercaseUrl.contains("openpractice")) {
                view!!.stopLoading();
            } else if (lowercaseUrl.contains("feedback")) {
                view!!.stopLoading();
            } else if (url!!.contains("openForum")) {
                view!!.stopLoading();
            } else if (lowercaseUrl.contains("simple")) {
                view!!.stopLoading();
            } else if (lowercaseUrl.contains("webrtc")) {
                view!!.stopLoading();
            } else {
                super.onLoadResource(view, url);
            }

        }

        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            // Also points content_web_view at the view that received the key.
            content_web_view = view!!
            // Consumes every Back key-down. It steps back when the WebView has history, records
            // canGoBack, and returns true even when there is no history.
            if (event!!.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
                canGoBack = view.canGoBack()
                if (view.canGoBack()) {
                    view.goBack()
                }
                return true
            }

            // Called when a key is dispatched to the WebView.
            return super.shouldOverrideKeyEvent(view, event)
        }

        @SuppressLint("WrongConstant")
        override fun onPageFinished(view: WebView?, url: String?) {
            // Runs at most one native action for the finished URL, testing in this order: getfile,
            // openexam, openpractice, feedback, openForum, simple, exlink, webrtc. Any exception
            // in that chain shows a dialog for ActivityNotFoundException and the connection panel
            // for anything else. The page-id block after the try runs in every case.
            Log.i("urlAddress", url!!)
            try {
                val cookieManager = CookieManager.getInstance()
                val cookie = cookieManager.getCookie(baseUrl)
                // Set before the keyword checks, which test it together with the keyword.
                loaded = true
                endWaveAnimation()
                if (url.lowercase().contains("getfile") && loaded) {
                    val file: String
                    file =
                        if (url.contains("http") || url.contains("www") || url.contains("file:///"))
                            url.replace("getfile=", "")
                        else ApiService
                            .baseUrl + url

                    // The file query parameter, when present, takes the place of the name and
                    // extension derived from the URL.
                    val subtitle: String = (Uri.parse(url).getQueryParameter("file") ?: "")
                    val model = TileAdapterModel()
                    model.eventData = file
                    var fileName: String =
                        (file.split(*charArrayOf()).toTypedArray())[url.split(*charArrayOf()).toTypedArray().size - 1]
                    var fileEx: String =
                        fileName.split(*charArrayOf()).toTypedArray()[1].lowercase(Locale.getDefault())

                    if (subtitle.isNotEmpty()) {
                        fileName = subtitle
                        val list = subtitle.split(*charArrayOf())
                        // The last element of the split name, lowercased with the default locale,
                        // becomes the extension used to pick the branch below.
                        fileEx = list[list.size - 1].lowercase(Locale.getDefault())
                    }
                    // From here model.eventData holds only the file name, not the full URL built
                    // above.
                    model.eventData = fileName


                    // Runs inside the storage permission callback. PDFs go to ExFileEventClick
                    // with a JSON description; jpg, png or gif go to showDownloadDialog labelled
                    // Image; epub gets EPUB_EXTENSION; any other extension gets no type label.
                    checkWriteStoragePermission(requireActivity(), {
                        if (fileEx == "pdf") {
                            checkFileDownloadPermissionFromUrl(
                                MApp.applicationContext(),
                                model,
                                fileEx
                            )
                            val fileModel = TileAdapterModel()
                            // Example: the name a.pdf gives fileName a.pdf, url made of
                            // ApiService.file followed by a.pdf, extension .pdf and type pdf, all
                            // in one JSON string.
                            fileModel.eventData =
                                "{\"fileName\":\"" + model.eventData + "\",\"url\":\"" + ApiService.file + model.eventData + "\",\"extension\":\"." + fileEx + "\",\"type\":\"" + "pdf" + "\"}"
                            fileModel.serverId = data.serverId
                            // share holds the full URL that getFullUrl builds from the file name,
                            // and serverId is copied from this fragment's own tile.
                            fileModel.share = model.eventData.getFullUrl()
                            ExFileEventClick(
                                ClickEventImp(
                                    MApp.applicationContext().currentActivity as MainActivity,
                                    mainViewModel,
                                    fileModel,
                                    (MApp.applicationContext().currentActivity as MainActivity).supportFragmentManager
                                )
                            )
                        } else if (fileEx == "") {
                            val fileModel = TileAdapterModel()
                            fileModel.eventData =
                                "{\"fileName\":\"" + model.eventData + "\",\"url\":\"" + ApiService.file + model.eventData + "\",\"extension\":\"." + fileEx + "\",\"type\":\"" + "audio" + "\"}"
                            fileModel.serverId = data.serverId
                            fileModel.share = model.eventData.getFullUrl()
                            ExFileEventClick(
                                ClickEventImp(
                                    MApp.applicationContext().currentActivity as MainActivity,
                                    mainViewModel,
                                    fileModel,
                                    (MApp.applicationContext().currentActivity as MainActivity).supportFragmentManager
                                )
                            )
                        } else if (fileEx == "") {
                            val fileModel = TileAdapterModel()
                            fileModel.eventData =
                                "{\"fileName\":\"" + model.eventData + "\",\"url\":\"" + ApiService.file + model.eventData + "\",\"extension\":\"." + fileEx + "\",\"type\":\"" + "video" + "\"}"
                            fileModel.serverId = data.serverId
                            fileModel.share = model.eventData.getFullUrl()
                            ExFileEventClick(
                                ClickEventImp(
                                    MApp.applicationContext().currentActivity as MainActivity,
                                    mainViewModel,
                                    fileModel,
                                    (MApp.applicationContext().currentActivity as MainActivity).supportFragmentManager
                                )
                            )
                        } else if (fileEx.contains("jpg")
                            || fileEx.contains("png")
                            || fileEx.contains("gif")
                        ) {
                            // Name and title are both the bare file name; the model and extension
                            // are passed along for the download.
                            showDownloadDialog(
                                MApp.applicationContext(),
                                model.eventData,
                                model.eventData,
                                "Image",
                                model,
                                fileEx
                            )
                        } else {
                            if (fileEx.contains("epub")) {
                                showDownloadDialog(
                                    MApp.applicationContext(),
                                    model.eventData,
                                    model.eventData,
                                    EPUB_EXTENSION,
                                    model,
                                    fileEx
                                )
                            } else {
                                showDownloadDialog(
                                    MApp.applicationContext(),
                                    model.eventData,
                                    model.eventData,
                                    "",
                                    model,
                                    fileEx
                                )
                            }
                        }
                    })
                } else if (url.lowercase().contains("openexam") && loaded) {
                    val uri = Uri.parse(url)
                    // An absent examId stays the Int 0 and shows the exam_not_execute toast. A
                    // present examId is a String and always passes the != 0 test, even the text 0.
                    var examId: Any = uri.getQueryParameter("examId") ?: 0
                    var api: Any = uri.getQueryParameter("api") ?: 0
                    var queryParams: String = uri.query ?: ""
                    val obj = JsonObject()
                    obj.addProperty("examId", examId.toString())
                    obj.addProperty("api", api.toString())
                    // The query goes under queryString in this branch; the other branches use
                    // queryParams.
                    obj.addProperty("queryString", queryParams)
                    if (examId != 0) {
                        val model = TileAdapterModel()
                        model.eventData = examId.toString()
                        // The exam id travels in the model and the JSON travels as the event's
                        // extra payload.
                        EventBus.getDefault().post(Event("Question", model, obj.toString()))
                    } else {
                        Toast.makeText(
                            requireActivity(),
                            getString(R.string.exam_not_execute),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else if (url.lowercase().contains("openpractice") && loaded) {
                    val uri = Uri.parse(url)
                    // Same parsing and id check as openexam, but api defaults to an empty string
                    // and the event is tagged Practice.
                    var examId: Any = uri.getQueryParameter("examId") ?: 0
                    var api: String = uri.getQueryParameter("api") ?: ""
                    var queryParams: String = uri.query ?: ""
                    val obj = JsonObject()
                    obj.addProperty("examId", examId.toString())
                    obj.addProperty("api", api)
                    obj.addProperty("queryParams", queryParams)
                    if (examId != 0) {
                        val model = TileAdapterModel()
                        model.eventData = examId.toString()
                        EventBus.getDefault().post(Event("Practice", model, obj.toString()))
                    } else {
                        Toast.makeText(
                            requireActivity(),
                            getString(R.string.exam_not_execute),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else if (url.lowercase().contains("feedback")) {
                    // No loaded test and no id check: an empty model is posted with only api and
                    // the query in the JSON.
                    val uri = Uri.parse(url)
                    var api: String = uri.getQueryParameter("api") ?: ""
                    var queryParams: String = uri.query ?: ""
                    val obj = JsonObject()
                    obj.addProperty("api", api)
                    obj.addProperty("queryParams", queryParams)

                    val model = TileAdapterModel()

                    EventBus.getDefault().post(Event("Feedback", model, obj.toString()))
                } else if (url.contains("openForum")) {
                    // Matched on the original casing. forumId defaults to 0 and is posted without
                    // any check.
                    val uri = Uri.parse(url)
                    var forumId: Any = uri.getQueryParameter("forumId") ?: 0
                    var api: String = uri.getQueryParameter("api") ?: ""
                    var queryParams: String = uri.query ?: ""
                    val obj = JsonObject()
                    obj.addProperty("forumId", forumId.toString())
                    obj.addProperty("api", api)
                    obj.addProperty("queryParams", queryParams)

                    val model = TileAdapterModel()
                    model.eventData = forumId.toString()

                    EventBus.getDefault().post(Event("Forum", model, obj.toString()))
                } else if (url.lowercase().contains("simple")) {
                    val uri = Uri.parse(url)
                    // tileId becomes serverId through toInt, so a non-numeric tileId throws
                    // NumberFormatException and ends in the catch below, which shows the
                    // connection panel.
                    var pageId: String = uri.getQueryParameter("tileId") ?: "0"
                    var title: String = uri.getQueryParameter("title") ?: ""
                    var eventData: String = uri.getQueryParameter("eventData") ?: "{}"

                    var queryParams: String = uri.query ?: ""

                    val activity = MApp.applicationContext().currentActivity as MainActivity
                    // Stores the raw query string for template results before the click event is
                    // built.
                    setQueryParamsAtTemplateResult(queryParams)

                    val model = TileAdapterModel()
                    model.serverId = pageId.toInt()
                    model.event = "Simple"
                    model.title = title
                    val clickEvent = ClickEventImp(
                        activity, mainViewModel, model, activity
                            .supportFragmentManager
                    )
                    model.event = "Simple"
                    // eventData is serialized as a JSON string value, so the default {} is stored
                    // as the quoted text "{}".
                    model.eventData = Gson().toJson(eventData)

                    try {
                        // If eventData parses as a KeyValue, its pair is put into AppSchema's
                        // templateReferenceData; a parse failure is only logged and navigation
                        // goes on.
                        val keyValue = Gson().fromJson(eventData, KeyValue::class.java)
                        if (keyValue != null)
                            AppSchema.getInstance().templateReferenceData.put(
                                keyValue.key,
                                keyValue.value
                            )
                    } catch (e: Exception) {
                        Log.e("error", e.message.toString())
                    }

                    // Builds SimpleClickEvent with the click context, then posts the Simple event
                    // carrying the model.
                    SimpleClickEvent(clickEvent)
                    EventBus.getDefault().post(Event("Simple", model))
                } else if (url.lowercase().contains("exlink")) {
                    // Not stopped in onPageStarted or onLoadResource. link and title become an
                    // ExLink model that is handed to ExLinkEventClick with the current
                    // MainActivity.
                    val uri = Uri.parse(url)
                    var link: String = uri.getQueryParameter("link") ?: ""
                    var title: String = uri.getQueryParameter("title") ?: ""
                    Log.v("exlink", link)
                    val queryParams: String = uri.query ?: ""
                    val dashboardActivity: MainActivity =
                        MApp.applicationContext().currentActivity as MainActivity
                    setQueryParamsAtTemplateResult(queryParams)

                    val model = TileAdapterModel()
                    model.event = "ExLink"
                    model.title = title
                    model.eventData = link
                    ExLinkEventClick(
                        ClickEventImp(
                            dashboardActivity,
                            mainViewModel,
                            model, dashboardActivity.supportFragmentManager
                        )
                    )
                    view!!.canGoBack()
                } else if (url.lowercase().contains("webrtc")) {
                    val activity = MApp.applicationContext().currentActivity as MainActivity
                    val uri = Uri.parse(url)
                    var room: String = uri.getQueryParameter("room") ?: "0"
                    var fullname: String = uri.getQueryParameter("fullname") ?: ""
                    var profilePic: String = uri.getQueryParameter("profilePic") ?: ""
                    var talk_pic: String = uri.getQueryParameter("") ?: "0"
                    var queryParams: String = uri.query ?: ""

                    setQueryParamsAtTemplateResult(queryParams)

                    val model = TileAdapterModel()
                    val clickEvent = ClickEventImp(
                        activity, mainViewModel, model, activity
                            .supportFragmentManager
                    )
                    model.event = "Simple"
                    // The caller id comes from the current base profile value, and becomes the
                    // text null when no profile is loaded. The call data is serialized into the
                    // model, which is posted with an empty event name.
                    var callData = WebRTCCallData(
                        fullname,
                        profilePic,
                        mainViewModel.getBaseProfile().value?.appUserId.toString(),
                        talk_pic, "", "", "", "",
                        room
                    )

                    model.eventData = Gson().toJson(callData)
                    RtcCallEventClick(clickEvent)
                    EventBus.getDefault().post(Event("", model))
                }
            } catch (ex: Exception) {
                // A missing handler activity shows a one-button message dialog; any other failure
                // falls back to the connection panel.
                if (ex is ActivityNotFoundException) {
                    showMessage(
                        requireContext(),
                        "",
                        "برنامه مناسبی برای باز کردن این نوع فایل، بروی دستگاه پیدا نشد.",
                        getString(R.string.yes),
                        null
                    )
                } else {
                    showConnectionError()
                }
            }
            if (url.contains("")) {
                try {

                    // The second element of the split URL becomes the page id; any exception, such
                    // as there being no second element, stores "0" instead. MainActivity is then
                    // started from the application context.
                    val page = url.split(*charArrayOf()).toTypedArray()[1]
                    mainViewModel.setPageId(page)
                } catch (ex: Exception) {
                    mainViewModel.setPageId("0")
                }
                val intent = Intent(MApp.applicationContext(), MainActivity::class.java)
                startActivity(intent)
            }
            super.onPageFinished(view, url)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            showConnectionError()
            super.onReceivedError(view, request, error)
        }

        /**
         * Fetches url synchronously with OkHttp, adding every header from getuserToken. The body
         * stream is wrapped in a WebResourceResponse with no MIME type and the content-encoding
         * header as its charset, or utf-8 when that header is absent. execute blocks the calling
         * thread, and any exception returns null.
         */
        private fun getNewResponse(url: String?): WebResourceResponse? {

            return try {
                var client = OkHttpClient.Builder().build()
                val requestHeaders = Utils.getInstance()
                    .getuserToken(MApp.appUtils().getMobile(MApp.applicationContext()), MApp.getDataParser().getAppKey())

                val headers = Headers.Builder()
                for (entry in requestHeaders.entries) {
                    headers.add(entry.key, entry.value)
                }

                val request: Request = Request.Builder().url(url!!).headers(headers.build()).build()
                val response: okhttp3.Response = client.newCall(request).execute()

                WebResourceResponse(
                    null,
                    response.header("content-encoding", "utf-8"),
                    response.body?.byteStream()
                )

            } catch (e: java.lang.Exception) {
                null
            }
        }
    }

    @SuppressLint("PrivateApi")
    fun printAsPDF() {
        // Does anything only on Marshmallow and newer. With storage permission it prints the
        // current WebView to a PDF in the public Downloads directory, showing a progress dialog
        // until PdfView reports back. Without permission it only requests it, so a second call is
        // needed after it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isFilePermissionAllowed()) {
                val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                val chars = ('a'..'z') + ('A'..'Z') + ('0'..'9')
                // Picks 10 random indices into the 62 letters and digits, giving a name such as
                // aZ3kP0qLm9.pdf.
                val fileName = (1..10)
                    .map { i -> Random.nextInt(0, chars.size) }
                    .map(chars::get)
                    .joinToString("") + ".pdf"

                val dialog = ProgressDialog(activity)
                dialog.setMessage("Please wait")
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()

                PdfView.createWebPrintJob(
                    activity as Activity,
                    content_web_view,
                    path,
                    fileName,
                    object : PdfView.Callback {
                        override fun success(path: String?) {
                            dialog.dismiss()
                            // The file is found by rebuilding the Downloads path with fileName,
                            // not by using the path handed to success.
                            val file =
                                File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path + "/" + fileName)
                            openFile(
                                MApp.applicationContext().currentActivity!!,
                                fileName,
                                file.path,
                                "pdf",
                                "application/pdf"
                            )
                        }

                        override fun failure() {
                            dialog.dismiss()
                        }
                    })
            } else {
                requestFilePermission();
            }
        }

    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, the permission printAsPDF needs.
     */
    fun isFilePermissionAllowed(): Boolean {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val res = ContextCompat.checkSelfPermission(requireContext(), permission)
        return (res == PackageManager.PERMISSION_GRANTED)
    }

    fun requestFilePermission() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        val requestCode = 1
        // Casts the context to Activity, so this works only while the fragment is attached to an
        // Activity host.
        ActivityCompat.requestPermissions(requireContext() as Activity, arrayOf(permission), requestCode)
    }

    @JavascriptInterface
    fun btnSave(){
        // Dexter listener for storage: on denial it shows a dialog built here with the
        // select_file_msg title, and on grant it prints through printAsPDF. When the permission is
        // not yet granted, the app's explanation dialog is shown first, and its confirm action
        // starts the Dexter request.
        val buildPermissionDescription = DialogOnDeniedPermissionListener.Builder
            .withContext(MApp.applicationContext().currentActivity!!)
            .withTitle(MApp.applicationContext().currentActivity!!.getString(R.string.select_file_msg))
            .withButtonText(MApp.applicationContext().currentActivity!!.getString(R.string.yes))
            .withIcon(R.drawable.permission_ic_storage)
            .build()

        val compositePermissionListener = CompositePermissionListener(
            buildPermissionDescription,
            object : PermissionListener {
                override fun onPermissionGranted(response: PermissionGrantedResponse?) {
                    printAsPDF()
                }

                override fun onPermissionDenied(response: PermissionDeniedResponse?) {

                }

                override fun onPermissionRationaleShouldBeShown(
                    request: PermissionRequest?,
                    permissionToken: PermissionToken?
                ) {
                    // Goes straight on to the system prompt without showing a rationale.
                    permissionToken!!.continuePermissionRequest()
                }

            }
        )

        if (ContextCompat.checkSelfPermission(
                MApp.applicationContext().currentActivity!!,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The dialog is posted to the current activity's UI thread, so btnSave may be called
            // from any thread.
            MApp.applicationContext().currentActivity!!.runOnUiThread {
                showPermissionMessage(
                    MApp.applicationContext().currentActivity!!,
                    MApp.applicationContext().currentActivity!!.getString(R.string.title_external_storage),
                    MApp.applicationContext().currentActivity!!.getString(R.string.select_file_permission_msg),
                    MApp.applicationContext().currentActivity!!.getString(R.string.select_file_msg),
                    listOf(R.drawable.permission_ic_storage),
                    MApp.applicationContext().currentActivity!!.getString(R.string.allow_permission),
                    {
                        Dexter.withContext(MApp.applicationContext().currentActivity!!)
                            .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(
                                compositePermissionListener
                            )
                            .check()
                    }
                )
            }
        } else {
            Dexter.withContext(MApp.applicationContext().currentActivity!!)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(
                    compositePermissionListener
                )
                .check()
        }
    }

    companion object{
        /**
         * Stores the model under the key data that the lazy data property reads; putSerializable
         * requires TileAdapterModel to be Serializable.
         */
        fun newInstance(instance: TileAdapterModel): WebFragment {

            val bundle = Bundle()
            bundle.putSerializable("data", instance)

            val fragment = WebFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
