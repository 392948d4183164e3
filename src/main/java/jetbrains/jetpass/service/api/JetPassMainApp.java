package jetbrains.jetpass.service.api;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The running hub application: its own service, its settings, and the start-up that creates the
 * root entities. Java, because callers use both {@code getDefaultService()} and {@code defaultService}.
 */
public interface JetPassMainApp {
    /**
     * Database folder that overrides the configured one; null unless set (e.g. by a test).
     */
    AtomicReference<String> DATABASE_PATH = new AtomicReference<>();

    /**
     * System property that marks a hosted (cloud) instance.
     */
    String IS_JETPASS_HOSTED = "jetbrains.jetpass.hosted";

    default boolean isHostedInstance() {
        return Boolean.getBoolean(IS_JETPASS_HOSTED);
    }

    String getHostedInstanceDomain();

    /**
     * The root service, the authority that runAsRoot acts as.
     */
    JetPassService getDefaultService();

    JetPassAuthSettings getAuth();

    /**
     * Creates the root entities when absent and records baseUrl as the persisted default base URL.
     */
    void init(String baseUrl);
}
