package jetbrains.jetpass.service.api;

/**
 * Authentication settings given by configuration parameters. Java, because callers use both
 * {@code setDefaultGithubScope(v)} and {@code defaultGithubScope}.
 */
public class JetPassAuthSettings {
    /**
     * Scope requested from GitHub by a GitHub auth module that sets none: the user's e-mail addresses.
     */
    public static final String DEFAULT_GITHUB_SCOPE = "user:email";

    private volatile String defaultGithubScope = DEFAULT_GITHUB_SCOPE;
    private volatile boolean externalAuthDisabled = false;

    public String getDefaultGithubScope() {
        return defaultGithubScope;
    }

    public void setDefaultGithubScope(String defaultGithubScope) {
        this.defaultGithubScope = defaultGithubScope;
    }

    public boolean isExternalAuthDisabled() {
        return externalAuthDisabled;
    }

    public void setExternalAuthDisabled(boolean externalAuthDisabled) {
        this.externalAuthDisabled = externalAuthDisabled;
    }
}
