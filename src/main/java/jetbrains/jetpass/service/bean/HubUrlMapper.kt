package jetbrains.jetpass.service.bean

import jetbrains.jetpass.userManagement.persistence.UriConcatenator

/**
 * URLs of the hub front-end relative to the hub's URL.
 */
class HubUrlMapper {
    /**
     * The page the OAuth server sends the hub front-end back to after login, e.g.
     * "http://host:8080/hub" gives "http://host:8080/hub/auth/callback".
     */
    fun getHubAuthCallbackURL(hubUrl: String): String = UriConcatenator.concat(hubUrl, "auth/callback").toASCIIString()
}
