package io.lornelix.server;

import java.util.Optional;

public final class RequestContexts {

    /**
     * Holds one context per thread, so a request only sees its own context.
     */
    private static final ThreadLocal<RequestContext> REQUEST_CONTEXTS = new ThreadLocal<>();

    /**
     * A single shared instance.
     */
    private static final RequestContext EMPTY_REQUEST_CONTEXT = new EmptyRequestContext();

    private RequestContexts() {}

    public static RequestContext emptyRequestContext() {
        return EMPTY_REQUEST_CONTEXT;
    }

    /**
     * Replaces any context already set on this thread. Pair it with removeRequestContext, because
     * a pooled thread keeps its value until it is removed.
     */
    public static void initRequestContext(RequestContext parentRequestContext) {
        final RequestContext requestContext = new DefaultRequestContext(parentRequestContext);
        REQUEST_CONTEXTS.set(requestContext);
    }

    public static void removeRequestContext() {
        REQUEST_CONTEXTS.remove();
    }

    /**
     * Empty when this thread has no context set.
     */
    public static Optional<RequestContext> getRequestContextIfExists() {
        return Optional.ofNullable(REQUEST_CONTEXTS.get());
    }

    /**
     * Gets request-context attached to the thread, the thread is expected to be an active server request-thread:
     * Note: the context is expected to be available only on the context of request execution by the request thread,
     * therefore it is not expected that this method is called other way. This is defensive method to ensure that no one
     * uses it incorrectly.
     *
     * @return request-context attached to the thread
     */
    public static RequestContext getRequestContext() {
        // Throws instead of returning null, so callers never have to check for null.
        return getRequestContextIfExists().orElseThrow(
                () -> new IllegalStateException("Request-context not available, accessing context outside request thread or accessing context outside request execution")
        );
    }

}
