/*
 * Shows the page at the url argument in a WebView with JavaScript enabled. Every link the page
 * follows goes through openLink, so a subclass can take it instead of the WebView. Instances get
 * their url through withUrl, which works on any Fragment subclass and replaces its arguments.
 */
package com.melvator.attendance.presentation.webview

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment

open class WebviewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val webView = WebView(requireContext())
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = openLink(url)
        }
        // The !! throws if the fragment was created without withUrl.
        webView.loadUrl(requireArguments().getString(ARG_URL)!!)
        return webView
    }

    /** Links stay inside the WebView unless a subclass takes them. */
    open fun openLink(url: String) = false

    companion object {
        const val ARG_URL = "url"

        fun newInstance(url: String) = WebviewFragment().withUrl(url)

        /**
         * Generic so that a subclass's newInstance gets back its own type rather than
         * WebviewFragment.
         */
        fun <T : Fragment> T.withUrl(url: String) = apply { arguments = Bundle().apply { putString(ARG_URL, url) } }
    }
}
