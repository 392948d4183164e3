// Stand-in for the web framework's application holder (not available from a registry): the servlet
// context and the request that the current thread works for, and the base URL of that request.
package webr.framework.controller;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public final class BaseApplication {
    private static final ThreadLocal<ServletContext> SERVLET_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private BaseApplication() {
    }

    public static void setServletContext(ServletContext context) {
        if (context == null) {
            SERVLET_CONTEXT.remove();
        } else {
            SERVLET_CONTEXT.set(context);
        }
    }

    public static ServletContext getServletContext() {
        return SERVLET_CONTEXT.get();
    }

    public static void setRequest(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }

    public static HttpServletRequest getRequest() {
        return REQUEST.get();
    }

    /**
     * Scheme, host, port (left out when it is the scheme's default) and context path of the
     * current request, e.g. {@code http://localhost:8080/hub}; null outside a request.
     */
    public static URL getDefaultBaseURL() {
        HttpServletRequest request = REQUEST.get();
        if (request == null) {
            return null;
        }
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80)
                || ("https".equalsIgnoreCase(scheme) && port == 443);
        try {
            return new URL(scheme, request.getServerName(), defaultPort ? -1 : port, request.getContextPath());
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Cannot build the base URL of the request", e);
        }
    }
}
