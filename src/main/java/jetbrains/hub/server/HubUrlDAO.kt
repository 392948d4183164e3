/*
 * Builds URLs for user profiles, groups, avatars, project icons and contact verification. Profile,
 * group and verification links join the application's default base URL with a path or with
 * patterns from the JetPass main app. Avatar and icon links are built with JAX-RS UriBuilder from
 * the current request's base URI and resource method paths, so those methods need an active
 * request context. getInfo first runs a root transaction that may delete an empty Gravatar, then a
 * second root transaction resolves the user and picks a stored avatar URL or the default-avatar
 * endpoint.
 */
package jetbrains.hub.server

import java.net.URI

import javax.inject.Inject
import javax.ws.rs.core.UriBuilder

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.rest.api.ProjectDAOResource
import jetbrains.jetpass.rest.api.avatar.AvatarResource
import jetbrains.jetpass.rest.common.RequestContainerFilter
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.userManagement.persistence.UriConcatenator
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdGravatar
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser

import mu.KLogging

import org.springframework.stereotype.Component

import webr.framework.controller.BaseApplication

@Component("urlDAO")
class HubUrlDAO @Inject constructor(val jetPass: JetPassMainApp, val hubPrincipalManager: HubPrincipalManager) : UrlDAO {

    companion object : KLogging()

    fun getDefaultBaseURL() : String? {
        val defaultBaseURL = BaseApplication.getDefaultBaseURL()
        return defaultBaseURL?.toString()
    }

    /**
     * Replaces ":id" in the service's user URI pattern with the user's id, or "me" when the user
     * is null, and returns an empty string when no pattern is set; pattern "users/:id" with a null
     * user gives the base URL joined with "users/me".
     */
    override fun getUserProfileUrl(user: User?): String {
        return jetPass.getDefaultService().userUriPattern?.let { pattern ->
            UriConcatenator.concat(getDefaultBaseURL(), pattern.replace(":id", user?.getId() ?: "me")).toASCIIString()
        } ?: ""
    }

    /**
     * Each added query parameter is a template whose value is appended to args in the same order,
     * because build() fills templates positionally; an empty name, null size or null ratio leaves
     * that parameter out.
     */
    fun getDefaultAvatar(name: String, size: Int?, devicePixelRatio: Double?): URI = with (RequestContainerFilter.getCurrentRequestContext()) {
        val args = mutableListOf<Any>()
        return uriInfo.baseUriBuilder.path(AvatarResource::class.java).path(AvatarResource::class.java, "getDefaultAvatar")
                .let { if (name.isNotEmpty()) { args += name; it.queryParam("username", "{name}") } else it }
                .let { if (size != null) { args += size; it.queryParam("size", "{size}") } else it }
                .let { if (devicePixelRatio != null) { args += devicePixelRatio; it.queryParam("dpr", "{dpr}") } else it }
                .build(*args.toTypedArray())
    }

    /**
     * The Gravatar size is scaled by the pixel ratio, which defaults to 2.0: size 40 with no ratio
     * requests 80, size 40 with ratio 1.5 requests 60, and a null size stays null.
     */
    fun getEmailAvatar(email: String, size: Int?, devicePixelRatio: Double?): URI =
            URI(legacyTransactional { XdGravatar.getAvatarUrl(email, size?.let { (it * (devicePixelRatio ?: 2.0)).toInt() }) })

    /**
     * userId fills the path template of the getUserAvatar method path; size and dpr are added as
     * plain strings only when present.
     */
    fun getUserAvatarLink(userId: String, size: Int?, devicePixelRatio: Double?): String = with(RequestContainerFilter.getCurrentRequestContext()) {
        return uriInfo.baseUriBuilder.path(AvatarResource::class.java).path(AvatarResource::class.java, "getUserAvatar")
                .queryParamUnlessNull("size", size)
                .queryParamUnlessNull("dpr", devicePixelRatio)
                .build(userId).toASCIIString()
    }

    /**
     * The "default" parameter is sent as "true" only when requireDefault is set and is otherwise
     * left out rather than sent as false.
     */
    fun getProjectIconLink(projectId: String, size: Int?, devicePixelRatio: Double?, requireDefault: Boolean): String = with(RequestContainerFilter.getCurrentRequestContext()) {
        return uriInfo.baseUriBuilder.path(ProjectDAOResource::class.java).path(ProjectDAOResource::class.java, "byID").path(ProjectDAOResource.ProjectDAOEntitySubresource::class.java, "getIcon")
                .queryParamUnlessNull("size", size)
                .queryParamUnlessNull("dpr", devicePixelRatio)
                .queryParamUnlessNull("default", if (requireDefault) true else null)
                .build(projectId).toASCIIString()
    }

    /**
     * Returns the builder unchanged for a null value so optional parameters can be chained.
     */
    private fun UriBuilder.queryParamUnlessNull(name: String, value: Any?) = if (value != null) queryParam(name, value.toString()) else this

    /**
     * Returns null when the user id cannot be resolved; without an avatar entity the id falls back
     * to UrlDAO.DEFAULT_AVATAR_ENTITY_ID.
     */
    fun getInfo(userId: String, size: Int?, devicePixelRatio: Double?): UrlDAO.AvatarInfo? {
        checkGravatarAndRemoveIfEmpty(userId)
        return hubPrincipalManager.runAsRoot {
            legacyTransactional {
                val user = XdBaseUser.resolve(userId)
                user ?.let {
                    val name = ((it as? XdUser)?.getVisibleName() ?: "")
                    val avatar = it.getProfile()?.getAvatar()
                    // A user who is not an XdUser has an empty name, so the default-avatar URL
                    // omits the username parameter.
                    val avatarURI = avatar?.getAvatarURL(size, devicePixelRatio)?.let { URI(it) } ?: getDefaultAvatar(name, size, devicePixelRatio)
                    val entityId = avatar?.getEntity()?.getId()?.toString() ?: UrlDAO.DEFAULT_AVATAR_ENTITY_ID
                    UrlDAO.AvatarInfo(avatarURI, entityId)
                }
            }
        }
    }

    /**
     * Nothing is changed when the store is not a PersistentEntityStore or its environment is
     * read-only. Any exception is logged as a warning and swallowed, so getInfo still continues.
     */
    private fun checkGravatarAndRemoveIfEmpty(userId: String) {
        hubPrincipalManager.runAsRoot {
            try {
                legacyTransactional {
                    val persistentStore = it.getStore().getPersistentStore() as? PersistentEntityStore
                    val environment = persistentStore?.environment
                    val environmentConfig = environment?.environmentConfig
                    if (environmentConfig?.envIsReadonly ?: true) {
                        // do nothing
                    } else {
                        val user = XdBaseUser.resolve(userId)
                        val avatar = user ?.getProfile()?.getAvatar()
                        (avatar as? XdGravatar)  ?.getOrDeleteIfEmpty()
                    }
                }
            } catch (e: Exception) {
                logger.warn{ "Cannot replace empty GRAvatar with a default icon: " + e.message }
            }
        }
    }

    /**
     * Takes the default service's group pattern, else the JetPass service's pattern when the app
     * is a JetPassMainAppImpl; a null group id turns ":id" into an empty string, and with neither
     * pattern the result is null.
     */
    fun getServiceRelativeUserGroupUri(groupId: String?): String? {
        return (jetPass.defaultService.groupUriPattern ?: (jetPass as? JetPassMainAppImpl)?.jetPassService?.groupUriPattern)
                ?.replace(":id", groupId ?: "")
    }

    fun getUserGroupUrl(group: UserGroup?): String {
        return getServiceRelativeUserGroupUri(group?.getId())?.let {
            UriConcatenator.concat(getDefaultBaseURL(), it).toASCIIString()
        } ?: ""
    }

    /**
     * Unlike getDefaultBaseURL, this throws a NullPointerException when no default base URL is
     * set.
     */
    fun getServerBaseUrl() : String {
        return BaseApplication.getDefaultBaseURL()!!.toString()
    }

    fun getVerifyContactURL(code: String) : URI {
        return UriConcatenator.concat(getServerBaseUrl(), "./api/rest/verifyContact/$code")
    }
}
