/*
 * Adds anti-framing headers (X-Frame-Options and a CSP frame-ancestors value) to every response
 * before continuing the chain. On a hosted installation, found through a JVM system property,
 * framing is limited to the same origin. Otherwise the request's redirect URIs, read in a
 * short-lived store session, become the allowed frame ancestors. The first URI is also used for
 * ALLOW-FROM. Without any redirect URIs the same-origin headers are used.
 */
package jetbrains.hub.server.filter

import java.net.URI
import java.net.URISyntaxException
import javax.servlet.FilterChain
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import jetbrains.hub.server.filter.ContentSecurityPolicy.FrameAncestors
import jetbrains.hub.server.filter.ContentSecurityPolicy.FrameAncestors.Companion.self
import jetbrains.hub.server.filter.XFrameOptions.AllowFrom
import jetbrains.hub.server.filter.XFrameOptions.SameOrigin
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.oauth2.server.getRedirectUris
import jetbrains.jetpass.service.api.JetPassMainApp
import mu.KLogging

class XAuthFrameOptionsFilter : FilterAdapter {

  companion object : KLogging()

  override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
    val isHosted = java.lang.Boolean.getBoolean(JetPassMainApp.IS_JETPASS_HOSTED)
    if (isHosted) {
      response.addHeader(SameOrigin)
      response.addHeader(self())
    } else {
      // takeIf turns an empty list into null, so both null and empty fall back to same-origin
      // framing.
      val allowedOrigins = request.allowedOrigins.takeIf { it?.isNotEmpty() == true }
      if (allowedOrigins == null) {
        response.addHeader(self())
        response.addHeader(SameOrigin)
      } else {
        // URIs that cannot be parsed, or that lack a scheme or host, are dropped and duplicates
        // removed, while ALLOW-FROM takes the first URI exactly as given.
        response.addHeader(FrameAncestors(allowedOrigins.mapNotNull { it.toCSPSource() }.distinct()))
        response.addHeader(AllowFrom(allowedOrigins.first()))
      }
    }

    chain.doFilter(request, response)
  }

  private val HttpServletRequest.allowedOrigins: List<String>?
    get() = transactional { getRedirectUris(this) }

  private fun String.toCSPSource(): String? {
    val uri =
            try {
              URI(this)
            } catch (e: URISyntaxException) {
              return null
            }
    val scheme = uri.scheme ?: return null
    val host = uri.host ?: return null
    val port = uri.port.takeIf { it >= 0 }?.let { ":$it" } ?: ""
    return "$scheme://$host$port"
  }

  /**
   * The session begun here is aborted afterwards if still open, so body only reads and leaves no
   * open session on the thread.
   */
  private fun <T> transactional(body: () -> T): T {
    val store = SpringStoreContainer.store
    val threadSession = store.threadSession
    if (threadSession != null && threadSession.isOpened) threadSession.abort()
    val txn = store.beginSession()
    try {
      return body()
    } finally {
      if (txn.isOpened) {
        txn.abort()
      }
    }
  }
}
