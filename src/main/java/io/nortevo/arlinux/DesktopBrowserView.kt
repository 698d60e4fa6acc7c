/*
 * Builds a simple browser window: a vertical layout holds a toolbar (back, address field, go,
 * reload), a thin progress bar and a WebView that fills the rest. The WebView presents itself as a
 * desktop Linux browser and cannot read files or content providers. Only http, https and
 * about:blank are loaded; any other scheme in a main-frame navigation is passed to
 * openApplication. The host window drives it through the Content methods: editIme turns text edits
 * into key events for the focused view, forwardKey maps Back onto page history, and destroy
 * releases the WebView.
 */
package io.nortevo.arlinux

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.InputType
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import top.drararen.blackbox.app.hosted.HostedEditor

class DesktopBrowserView(
    context: Context,
    initialUrl: String,
    private val openApplication: (String) -> Unit,
) : AndroidViewWindow.Content {
    private val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val web = WebView(context)
    /**
     * The Go action is what the editor-action listener below waits for, so Enter on the keyboard
     * navigates like the Go button.
     */
    private val address = EditText(context).apply {
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        imeOptions = EditorInfo.IME_ACTION_GO
        contentDescription = context.getString(R.string.browser_address)
    }
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private val editor = HostedEditor()

    init {
        val toolbar = LinearLayout(context)
        button(context, toolbar, R.string.browser_back) { if (web.canGoBack()) web.goBack() }
        // Zero width with weight 1 gives the address field whatever width the buttons leave.
        toolbar.addView(address, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        button(context, toolbar, R.string.browser_go) { navigate(address.text.toString()) }
        button(context, toolbar, R.string.browser_reload) { web.reload() }
        address.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_GO) { navigate(address.text.toString()); true } else false
        }
        root.addView(toolbar)
        root.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3))
        // Zero height with weight 1 lets the WebView take all height below the toolbar and the
        // 3-pixel progress bar.
        root.addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // For example, a group like (Linux; Android ...; model) becomes (X11; Linux aarch64), and
        // any Version/x token and the word Mobile are removed.
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Present the stock user agent as a desktop Linux browser.
            userAgentString = userAgentString
                .replace(Regex("\\([^)]*Android[^)]*\\)"), "(X11; Linux aarch64)")
                .replace(Regex("\\s+Version/\\S+"), "")
                .replace(" Mobile ", " ")
            // Client-hint metadata is changed only where supported, starting from the current
            // values so fields not set here keep them, and is made to agree with the rewritten
            // string.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
                WebSettingsCompat.setUserAgentMetadata(
                    this,
                    UserAgentMetadata.Builder(WebSettingsCompat.getUserAgentMetadata(this))
                        .setPlatform("Linux")
                        .setPlatformVersion("")
                        .setModel("")
                        .setArchitecture("arm")
                        .setBitness(64)
                        .setMobile(false)
                        .setWow64(false)
                        .build(),
                )
            }
            allowFileAccess = false
            allowContentAccess = false
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // INVISIBLE rather than GONE keeps the bar's space, so the WebView does not move
                // when loading ends.
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.INVISIBLE
            }
        }
        web.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the page itself; returning true cancels it, so
            // a non-web link in a subframe is dropped without being opened.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Non-web schemes are handed over to the application opener.
                if (isWebUrl(request.url.toString())) return false
                if (request.isForMainFrame) openApplication(request.url.toString())
                return true
            }
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Skipped while the user is typing, so a redirect or link does not overwrite their
                // input.
                if (!address.hasFocus()) address.setText(url)
            }
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failed subresources are ignored; only a failed page load marks the address
                // field, with the error code.
                if (request.isForMainFrame) {
                    address.error = context.getString(R.string.browser_load_failed, error.errorCode)
                }
            }
        }
        // A non-web initialUrl makes the constructor throw, because load requires one.
        load(initialUrl)
    }

    override fun view(): View = root
    override fun requiresVirtualDisplay(): Boolean = true
    override fun setOutputSurface(surface: Surface?, width: Int, height: Int) = Unit
    override fun editIme(operation: String, text: String, start: Int, end: Int): Boolean {
        // With no focused view, or when binding fails, the edit is reported as not handled; edits
        // that are applied reach the views as key events dispatched from root.
        val target = root.findFocus() ?: run { editor.close(); return false }
        if (!editor.bind(target)) return false
        editor.edit(operation, text, start, end) { root.dispatchKeyEvent(it) }
        return true
    }
    override fun setLocalFocus(focused: Boolean) { if (!focused) editor.close() }

    override fun forwardKey(event: KeyEvent): Boolean {
        // Back is consumed on both down and up so the host does not act on it, but goes back only
        // on up, once per press; with no history it falls through to the host.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && web.canGoBack()) {
            if (event.action == KeyEvent.ACTION_UP) web.goBack()
            return true
        }
        return false
    }

    override fun destroy() {
        editor.close()
        web.stopLoading()
        web.destroy()
    }

    fun load(url: String) {
        // Clears any earlier error, and moving focus to the page lets onPageStarted keep the
        // address field current.
        require(isWebUrl(url)) { "Only HTTP and HTTPS pages are supported" }
        address.error = null
        address.setText(url)
        web.loadUrl(url)
        web.requestFocus()
    }

    private fun navigate(value: String) {
        val trimmed = value.trim()
        val url = when {
            Uri.parse(trimmed).scheme == null -> "https://$trimmed"
            else -> trimmed
        }
        if (isWebUrl(url)) load(url) else address.error = root.context.getString(R.string.browser_web_only)
    }

    /**
     * Buttons are appended in call order, which sets the toolbar order around the address field.
     */
    private fun button(context: Context, parent: LinearLayout, text: Int, onClick: () -> Unit): Button =
        Button(context).apply {
            this.text = context.getString(text)
            setOnClickListener { onClick() }
            parent.addView(this)
        }

    companion object {
        /**
         * about:blank must match exactly; the scheme is compared ignoring case, and a host is
         * required, so "http:foo" is rejected.
         */
        fun isWebUrl(value: String): Boolean = value == "about:blank" || Uri.parse(value).let {
            (it.scheme.equals("http", true) || it.scheme.equals("https", true)) && !it.host.isNullOrEmpty()
        }
    }
}
