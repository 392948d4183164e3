/*
 * Reports the principal for the current thread. A thread-local stack of run-as principals takes
 * priority over the OAuth filter's security context. runAs pushes a principal, runs the body and
 * pops it again, so nested calls restore the outer principal even when the body throws. runAsRoot
 * runs the body as jetPass.defaultService.
 */
package jetbrains.hub.server.console

import java.util.Stack

import javax.inject.Inject

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.core.threading.ThreadLocalProperty
import jetbrains.jetpass.oauth2.rest.security.OAuthResourceFilter
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp

import org.springframework.stereotype.Component

@Component("hubPrincipalManager")
open class HubPrincipalManagerImpl @Inject constructor(val jetPass: JetPassMainApp) : HubPrincipalManager {

  override val currentPrincipal: AuthorityHolder?
    get() {
      // The top of the stack wins. With an empty stack, the filter's context is used, and the
      // result is null when there is no context.
      return if (RUN_AS.isNotEmpty()) RUN_AS.peek() else OAuthResourceFilter.getSecurityContext()?.authorityHolder
    }

  override fun <T> runAs(principal: AuthorityHolder, body: () -> T): T {
    try {
      RUN_AS.push(principal)
      return body()
    } finally {
      RUN_AS.pop()
    }
  }

  override fun <T> runAsRoot(body: () -> T): T = runAs(jetPass.defaultService, body)

  companion object {
    // Each thread gets its own stack, so runAs on one thread never changes currentPrincipal on
    // another.
    private val RUN_AS: Stack<AuthorityHolder> by ThreadLocalProperty(Companion::class.simpleName) { Stack() }
  }
}
