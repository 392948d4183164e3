// Stand-in for the web framework's configuration parameter sets (not available from a registry): a set
// of parameters read from JNDI java:comp/env, JVM system properties and servlet context init parameters.
package jetbrains.mps.webr.configuration.parameters.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameter;
import jetbrains.mps.webr.configuration.parameters.runtime.source.ConfigurationSource;
import jetbrains.mps.webr.configuration.parameters.runtime.source.JndiConfigurationSource;
import jetbrains.mps.webr.configuration.parameters.runtime.source.ServletContextConfigurationSource;
import jetbrains.mps.webr.configuration.parameters.runtime.source.SystemPropertiesConfigurationSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationParameters {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationParameters.class);

    private final List<ConfigurationParameter<?>> parameters = new ArrayList<>();
    private final ConfigurationSource jndiSource;
    private final ConfigurationSource systemSource = new SystemPropertiesConfigurationSource();
    private final ConfigurationSource webSource;
    private final ServletContext servletContext;

    /**
     * @param ic             naming context whose {@code java:comp/env} is read first; null for none
     * @param servletContext servlet context whose init parameters are read last; null for none
     */
    public ConfigurationParameters(InitialContext ic, ServletContext servletContext) {
        this.jndiSource = ic == null ? null : JndiConfigurationSource.create(ic);
        this.webSource = servletContext == null ? null : new ServletContextConfigurationSource(servletContext);
        this.servletContext = servletContext;
    }

    /**
     * A naming context that answers {@code java:comp/env}, or null when there is no JNDI here.
     */
    public static InitialContext createDefaultContext() {
        try {
            InitialContext context = new InitialContext();
            context.lookup(JndiConfigurationSource.ENV);
            return context;
        } catch (NamingException e) {
            return null;
        }
    }

    public ConfigurationSource getJndiSource() {
        return jndiSource;
    }

    public ConfigurationSource getSystemSource() {
        return systemSource;
    }

    public ConfigurationSource getWebSource() {
        return webSource;
    }

    /**
     * The servlet context the parameters' defaults are computed in when the reading thread has none.
     */
    public ServletContext getServletContext() {
        return servletContext;
    }

    /**
     * Called by the parameter delegates while the subclass is built, so the list keeps declaration order.
     */
    public void addParameter(ConfigurationParameter<?> parameter) {
        parameters.add(parameter);
    }

    public List<ConfigurationParameter<?>> getAllParameters() {
        return Collections.unmodifiableList(new ArrayList<>(parameters));
    }

    /**
     * Hands each configured value to its parameter's setters. A setter that fails is logged and the
     * other parameters are still applied.
     */
    public void apply() {
        for (ConfigurationParameter<?> parameter : getAllParameters()) {
            try {
                parameter.apply();
            } catch (RuntimeException e) {
                LOG.error("Failed to apply configuration parameter " + parameter.getKey(), e);
            }
        }
    }
}
