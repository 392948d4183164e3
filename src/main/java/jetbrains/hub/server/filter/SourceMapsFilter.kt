/*
 * Sets an X-SourceMap header on successful responses for static files. The header value is a URI
 * pattern from HubInternalConfigurationParameters, with %fileName% replaced by the last path
 * segment of the request URI. init reads that pattern and can override the default method and
 * extension lists from the filter's init parameters. doFilter adds the header before passing the
 * request down the chain, and any error while building it is only logged at debug level.
 */
package jetbrains.hub.server.filter

import javax.servlet.FilterChain
import javax.servlet.FilterConfig
import javax.servlet.ServletRequest
import javax.servlet.ServletResponse
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import jetbrains.hub.server.feature.HubInternalConfigurationParameters
import mu.KLogging

/**
 * Adds the X-SourceMap header to responses for static files.
 *
 * HTTP methods and file extensions can be configured via filter init configuration:
 * ```xml
 * <init-param>
 *     <param-name>methods</param-name>
 *     <param-value>GET</param-value>
 * </init-param>
 * <init-param>
 *     <param-name>fileExtensions</param-name>
 *     <param-value>js,css</param-value>
 * </init-param>
 * ```
 * The URI pattern is taken from [HubInternalConfigurationParameters] and must contain `%fileName%`.
 */
class SourceMapsFilter : FilterAdapter {

  companion object : KLogging() {
    private const val METHODS_PARAM = "methods"
    private const val FILE_EXTENSIONS_PARAM = "fileExtensions"
    private const val PLACEHOLDER = "%fileName%"
    private const val HEADER_NAME = "X-SourceMap"
  }

  /**
   * Defaults to GET, js and css; init replaces these only when the matching init parameter is
   * present.
   */
  private var methods = listOf("GET")
  private var extensions = listOf("js", "css")
  /**
   * Stays null when no pattern is configured, and then no header is ever added.
   */
  private var sourceMapUriPattern: String? = null

  override fun init(filterConfig: FilterConfig) {
    val config = HubInternalConfigurationParameters(servletContext = filterConfig.servletContext)

    sourceMapUriPattern = config.sourceMapsUriPattern

    // A value like "GET, HEAD" becomes [GET, HEAD]; the later checks compare exactly, so case
    // matters.
    filterConfig.getInitParameter(METHODS_PARAM)?.let { methods = it.split(",").map { it.trim() } }
    filterConfig.getInitParameter(FILE_EXTENSIONS_PARAM)?.let { extensions = it.split(",").map { it.trim() } }

    logger.debug {
      StringBuilder("Init parameters:\n")
          .appendln("\tmethods: $methods")
          .appendln("\tfileExtensions: $extensions")
          .appendln("\tURI pattern: ${sourceMapUriPattern ?: "empty"}")
    }
  }

  override fun doFilter(request: HttpServletRequest, response: HttpServletResponse, chain: FilterChain) {
    attachSourceMapsHeader(request, response)
    chain.doFilter(request, response)
  }

  private fun attachSourceMapsHeader(request: ServletRequest, response: ServletResponse) {
    // Each guard below returns quietly, so a request that fails any check simply gets no header.
    val uriPattern = sourceMapUriPattern ?: return

    if (!uriPattern.contains(PLACEHOLDER)) {
      return
    }

    if (request !is HttpServletRequest) {
      return
    }

    if (response !is HttpServletResponse) {
      return
    }

    if (request.method !in methods) {
      return
    }

    // The status is read before chain.doFilter runs, so it is the status set up to this point.
    if (response.status != HttpServletResponse.SC_OK) {
      return
    }

    try {
      val requestUri = request.requestURI

      if (!requestUri.isFile()){
        return
      }

      // For "/static/app.min.js" the file name is "app.min.js" and the extension is "js", because
      // isFile has already put the last dot after the last slash.
      val fileName = requestUri.substringAfterLast("/")
      val fileExt = requestUri.substringAfterLast(".")

      if (fileExt !in extensions){
        return
      }

      response.setHeader(HEADER_NAME, uriPattern.replace(PLACEHOLDER, fileName))
    } catch (ex: Exception) {
      logger.debug(ex) { "Can't attach source maps header to the response on ${request.requestURI}" }
    }
  }

  /**
   * "/static/app.js" has its dot at 11 and last slash at 7, so it counts as a file; "/a.b/c" (dot
   * 2, slash 4) and paths with no dot do not.
   */
  private fun String.isFile(): Boolean {
    val dotIndex = lastIndexOf(".")
    if (dotIndex <= 0) return false
    return (dotIndex > lastIndexOf("/"))
  }

}
