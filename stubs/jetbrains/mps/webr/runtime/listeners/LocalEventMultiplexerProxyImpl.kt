// Stand-in for the web framework's per-context event multiplexer proxy (not available from a
// registry): the program only declares it as a bean and calls nothing on it.
package jetbrains.mps.webr.runtime.listeners

class LocalEventMultiplexerProxyImpl
