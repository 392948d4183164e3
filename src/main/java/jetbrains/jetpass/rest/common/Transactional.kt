package jetbrains.jetpass.rest.common

/**
 * Marks the REST transaction filter. It is a plain runtime annotation, not a JAX-RS name binding,
 * so the filter applies to every REST request rather than only to annotated resources.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class Transactional
