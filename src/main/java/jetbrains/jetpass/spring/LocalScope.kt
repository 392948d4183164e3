package jetbrains.jetpass.spring

import org.springframework.context.annotation.Scope

/**
 * Spring scope "local": one instance per servlet context (see webr.framework.controller.WebLocalScope).
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
@MustBeDocumented
@Scope("local")
annotation class LocalScope
