package com.cisco.ngfw.onbox.rest;

import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.restlet.Application;
import org.restlet.Client;
import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Server;
import org.restlet.engine.adapter.HttpServerHelper;
import org.restlet.ext.spring.SpringServerServlet;
import org.springframework.beans.BeansException;

public class NgfwSpringServerServlet extends SpringServerServlet {
    /**
     * The Application served by this servlet.
     */
    private transient volatile Application application;

    /**
     * The name of the servlet attribute where the Application is stored.
     */
    private static final String NAME_APPLICATION_ATTRIBUTE = "org.restlet.attribute.application";

    /**
     * The default name of the servlet attribute where the Application is stored.
     */
    private static final String NAME_APPLICATION_ATTRIBUTE_DEFAULT = "org.restlet.ext.servlet.ServerServlet.application";

    /**
     * The name of the servlet parameter for the list of client protocols used by the application.
     */
    private static final String CLIENTS_KEY = "org.restlet.clients";

    /**
     * Initialize the servlet
     *
     * @throws ServletException
     */
    @Override
    public void init() throws ServletException {
        super.init();
        // Built right after the base init so the Application is in place before the first request
        // calls createServer.
        buildApplication();
    }

    /**
     * Creates a new HTTP server helper.
     *
     * @return A new server helper.
     */
    protected HttpServerHelper createServer(HttpServletRequest request) {
        HttpServerHelper result = null;
        Component component = getComponent();
        if (component != null) {
            // With a null protocol list the connector comes from the servlet container rather than
            // its own listener.
            Server server = new Server(component.getContext().createChildContext(), (List) null, getLocalAddr(request),
                    getLocalPort(request), component);
            result = instantiateHttpServerHelper(server);
            Context serverContext = server.getContext();
            serverContext.getParameters().add("adapter", "org.restlet.ext.servlet.internal.ServletServerAdapter");
            String uriPattern = getContextPath(request) + request.getServletPath();
            this.log("[Restlet] Attaching application: " + this.getApplication() + " to URI: " + uriPattern);
            // Attaches under context path plus servlet path, so URIs seen by the Application are
            // relative to this servlet.
            component.getDefaultHost().attach(uriPattern, this.getApplication());
        }

        return result;
    }

    /**
     * Instantiate the HTTP server helper for the given HTTP server.
     *
     * @param server The HTTP server connector.
     * @return The instantiated HTTP server helper.
     */
    protected HttpServerHelper instantiateHttpServerHelper(Server server) {
        return new HttpServerHelper(server);
    }

    /**
     * Creates a new Component.<br>
     * Override this method if you want to create components in a different fashion.
     *
     * @return The created component.
     */
    public Component createComponent() {
        Component component = null;

        // First, let's try to find an instance of the Component class inside
        // the Spring configuration file
        final String componentBeanName = getInitParameter("org.restlet.component", null);
        if (componentBeanName != null) {
            try {
                component = (Component) getWebApplicationContext().getBean(componentBeanName);
            } catch (final BeansException e) {
                component = null;
            }
        }

        if (component == null) {
            // Spring bean was not found, so let's create the Component
            // instance manually
            component = new Component();

            //disabling the StatusService by default
            component.getStatusService().setEnabled(false);

            // Let's add support for the HTTP client protocols
            final String clientProtocolsString = getInitParameter(CLIENTS_KEY, null);

            if (clientProtocolsString != null) {
                // Protocols are separated by single spaces; unavailable ones are logged and
                // skipped, not fatal.
                final String[] clientProtocols = clientProtocolsString.split(" ");

                for (final String clientProtocol : clientProtocols) {
                    final Client client = new Client(clientProtocol);

                    if (client.isAvailable()) {
                        component.getClients().add(client);
                    } else {
                        this.log("[Restlet] Couldn't find a client connector for protocol " + clientProtocol);
                    }
                }
            }
        }

        return component;
    }

    /**
     * Returns the Application.
     *
     * @return The Application.
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Double-checked locking on the volatile field keeps only one Application created even if init
     * runs concurrently.
     */
    private void buildApplication() {
        Application result = application;
        if (result == null) {
            synchronized (this) {
                result = application;
                if (result == null) {

                    this.log("[Restlet] " + this.getClass().getSimpleName()
                            + ": Creating Application with default Component");
                    final String applicationAttributeName = getInitParameter(NAME_APPLICATION_ATTRIBUTE,
                            NAME_APPLICATION_ATTRIBUTE_DEFAULT + "." + getServletName());
                    // An Application already stored under the attribute name is reused, so
                    // servlets with the same name share one.
                    result = (Application) getServletContext().getAttribute(applicationAttributeName);
                    if (result == null) {
                        result = createApplication(this.getComponent().getContext());
                        this.init(result);
                        getServletContext().setAttribute(applicationAttributeName, result);
                    }
                    this.application = result;

                    this.log("[Restlet] " + this.getClass().getSimpleName() + ": Application by "
                            + application.getName() + " created successfully");
                }
            }
        }
    }
}
