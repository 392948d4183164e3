/*
 * Summarizes one servlet request as a single text line holding the thread name, remote address,
 * method, decoded URI with query, an identity label and, for POSTs, the "event_" parameter.
 * parseRequest is the entry point. It fixes the POST body encoding first, then calls parseToken,
 * decodeUri and parseEventName, and toString joins the results.
 */
package jetbrains.hub.server

import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.PermanentToken

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

import javax.servlet.http.HttpServletRequest

data class RequestRepresentation(val thread: String, val remoteAddr: String, val method: String, val request: String, val token: String, val user: String?, val eventName: String?) {

  override fun toString(): String {
    // With thread "t1", GET, no Authorization header and URI "/x", this gives
    // "t1@GET(anonymous@<remoteAddr>) /x".
    val result = "$thread@$method($token@$remoteAddr) $request"
    return if (eventName != null) "$result [$eventName]" else result
  }

  companion object {
    fun parseRequest(request: HttpServletRequest): RequestRepresentation {
      // The encoding must be set before any parameter is read, because parseEventName reads
      // "event_" later and servlet containers apply the encoding only to parameters not yet
      // parsed.
      if ("POST" == request.method) {
        try {
          request.characterEncoding = "UTF-8"
        } catch (uee: UnsupportedEncodingException) {
          throw RuntimeException(uee)
        }
      }
      // The first value is the label printed in toString, and the second is the user name, or null
      // when the header yields none.
      val (token, user) = parseToken(request)
      return RequestRepresentation(
        thread = Thread.currentThread().name,
        remoteAddr = request.remoteAddr,
        method = request.method,
        request = decodeUri(request),
        token = token, user = user, eventName = parseEventName(request))
    }

    private fun parseToken(request: HttpServletRequest): Pair<String, String?> {
      val header = request.getHeader("Authorization")
      // A missing or empty header gives the label "anonymous" with no user.
      return if (header.isNullOrEmpty()) {
        Pair("anonymous", null)
      } else {
        try {
          when {
            BasicAuthToken.isBasic(header) -> {
              BasicAuthToken.decodeHeader(header).let { token ->
                val username = token.username
                Pair("basic{$username}",  username)
              }
            }
            AccessToken.isBearer(header) -> {
              // Permanent tokens are also bearer headers, so they are told apart here before the
              // generic access-token decoding runs.
              if (PermanentToken.isPermanentTokenHeader(header)) {
                PermanentToken.decodeHeader(header).let { Pair("$it", it.username) }
              } else {
                AccessToken.decodeHeader(header).let {
                  Pair("${it.data}", it.user)
                }
              }
            }
            else -> Pair("unknown{$header}", null)
          }
        } catch (ex: RuntimeException) {
          Pair("invalid{$header}", null)
        }
      }
    }

    private fun decodeUri(request: HttpServletRequest): String {
      val uri = request.requestURI
      val queryString = request.queryString
      val url = if (queryString != null) uri + '?' + queryString else uri
      // Decodes path and query together, so "/a%20b?q=x+y" becomes "/a b?q=x y"; a malformed
      // escape such as "%zz" leaves the whole text as it came.
      return try { URLDecoder.decode(url, "UTF-8") } catch (e: IllegalArgumentException) { url }
    }

    private fun parseEventName(request: HttpServletRequest): String? {
      // Only POST requests are checked, so other methods get null and toString prints no bracketed
      // suffix.
      return if ("POST" == request.method) request.getParameter("event_") else null
    }
  }
}
