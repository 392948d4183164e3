// Stand-in for the web framework's Spring scope "local" (not available from a registry): one
// BeanContainer per servlet context, found through the container bound to the thread or the thread's
// servlet context (BaseApplication).
package webr.framework.controller;

import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.beans.factory.config.Scope;

public class WebLocalScope implements Scope {
    public static final ConcurrentHashMap<ServletContext, BeanContainer> CONTAINER_HOLDER = new ConcurrentHashMap<>();

    private static final ThreadLocal<BeanContainer> BOUND_CONTAINER = new ThreadLocal<>();

    public static void setLocalBeanContainer(BeanContainer container) {
        BOUND_CONTAINER.set(container);
    }

    public static void removeLocalBeanContainer() {
        BOUND_CONTAINER.remove();
    }

    /**
     * The container bound to this thread, else the one of the thread's servlet context, else null.
     */
    public static BeanContainer getNullableContainer() {
        BeanContainer bound = BOUND_CONTAINER.get();
        if (bound != null) {
            return bound;
        }
        ServletContext context = BaseApplication.getServletContext();
        return context == null ? null : CONTAINER_HOLDER.get(context);
    }

    public static BeanContainer getContainer() {
        BeanContainer container = getNullableContainer();
        if (container == null) {
            throw new IllegalStateException("No local bean container: the thread has neither a bound container nor a servlet context with one");
        }
        return container;
    }

    public static BeanContainer getContainer(ServletContext context) {
        BeanContainer container = CONTAINER_HOLDER.get(context);
        if (container == null) {
            throw new IllegalStateException("No local bean container for servlet context " + context.getContextPath());
        }
        return container;
    }

    @Override
    public Object get(String name, ObjectFactory<?> objectFactory) {
        return getContainer().getBean(name, objectFactory);
    }

    @Override
    public Object remove(String name) {
        return getContainer().removeBean(name);
    }

    @Override
    public void registerDestructionCallback(String name, Runnable callback) {
        getContainer().registerDestructionCallback(name, callback);
    }

    @Override
    public Object resolveContextualObject(String key) {
        return null;
    }

    @Override
    public String getConversationId() {
        BeanContainer container = getNullableContainer();
        return container == null ? null : container.getContext().getContextPath();
    }
}
