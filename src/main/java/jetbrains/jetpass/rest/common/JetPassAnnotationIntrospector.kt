package jetbrains.jetpass.rest.common

import com.fasterxml.jackson.core.Version
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector

/**
 * The project's Jackson introspector, asked before the standard Jackson one. The project has no
 * JSON annotations of its own, so it gives no answer and the Jackson annotations decide.
 */
class JetPassAnnotationIntrospector : NopAnnotationIntrospector() {
    override fun version(): Version = Version(0, 1, 0, "0.1", "jetpass", "hub")
}
