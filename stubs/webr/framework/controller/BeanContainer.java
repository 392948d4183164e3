// Stand-in for the web framework's per-servlet-context bean container (not available from a
// registry): keeps the "local"-scoped beans of one servlet context and their destruction callbacks.
package webr.framework.controller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectFactory;

public class BeanContainer {
    private static final Logger LOG = LoggerFactory.getLogger(BeanContainer.class);

    private final ServletContext context;
    private final Map<String, Object> beans = new LinkedHashMap<>();
    private final Map<String, Runnable> destructionCallbacks = new LinkedHashMap<>();

    public BeanContainer(ServletContext context) {
        this.context = context;
    }

    public ServletContext getContext() {
        return context;
    }

    /**
     * The bean of that name, created by the factory on first use. The lock is held while the bean is
     * created, so beans it depends on (created on the same thread) land in this container too.
     */
    public synchronized Object getBean(String name, ObjectFactory<?> factory) {
        Object bean = beans.get(name);
        if (bean == null) {
            bean = factory.getObject();
            beans.put(name, bean);
        }
        return bean;
    }

    public synchronized Object removeBean(String name) {
        destructionCallbacks.remove(name);
        return beans.remove(name);
    }

    public synchronized void registerDestructionCallback(String name, Runnable callback) {
        destructionCallbacks.put(name, callback);
    }

    /**
     * Runs the destruction callbacks, the latest registered first (a bean is registered after the
     * beans it depends on), and forgets all beans. A failing callback is logged and the rest still run.
     */
    public void destroy() {
        List<Map.Entry<String, Runnable>> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(destructionCallbacks.entrySet());
            destructionCallbacks.clear();
            beans.clear();
        }
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            Map.Entry<String, Runnable> callback = callbacks.get(i);
            try {
                callback.getValue().run();
            } catch (RuntimeException e) {
                LOG.error("Failed to destroy local bean " + callback.getKey(), e);
            }
        }
    }
}
