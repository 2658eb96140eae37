package com.ralnoro.webapp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Starts the real web application (src/main/webapp, classes from the test class path) in an embedded
 * Jetty on 127.0.0.1 and a free port, as mvn jetty:run does. Set the parts' system properties before start().
 */
public class WebAppServer
{
  private final Server server = new Server();
  private final WebAppContext webapp = new WebAppContext();

  public static WebAppServer start() throws Exception
  {
    return start(0);
  }

  /** On the port (0: a free one). */
  public static WebAppServer start(int port) throws Exception
  {
    WebAppServer app = new WebAppServer();
    ServerConnector connector = new ServerConnector(app.server);
    // Only the loopback interface is bound.
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    app.server.addConnector(connector);

    app.webapp.setContextPath("/");
    app.webapp.setResourceBase("src/main/webapp");
    // Classes of the test class path come before those of the web application, so the build's
    // classes are the ones run.
    app.webapp.setParentLoaderPriority(true);
    // A failing application makes server.start() throw instead of leaving a server up with an
    // unavailable context.
    app.webapp.setThrowUnavailableOnStartupException(true);
    // JSP support (Jasper), as the jetty-maven-plugin sets it up
    app.webapp.setAttribute("org.eclipse.jetty.containerInitializers",
        Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
    // Jasper looks for an InstanceManager in the context attributes.
    app.webapp.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
    // Runs the container initializers set above, among them Jasper's, when the context starts.
    app.webapp.addBean(new ServletContainerInitializersStarter(app.webapp), true);
    app.server.setHandler(app.webapp);
    app.server.start();
    return app;
  }

  /** A port free now, for settings that name the application's own URL (its CAS stand-in at /cas) before it starts. */
  public static int freePort() throws IOException
  {
    try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")))
    {
      // The socket closes on return, so the port is free but not held for the caller.
      return socket.getLocalPort();
    }
  }

  /** http://127.0.0.1:port + path */
  public String url(String path)
  {
    // Gives the bound port even when 0 was asked for; only the first connector counts.
    return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
  }

  public WebApplicationContext rootContext()
  {
    // Throws IllegalStateException when the application has no root context.
    return WebApplicationContextUtils.getRequiredWebApplicationContext(webapp.getServletContext());
  }

  /** The context of the DispatcherServlet named in web.xml. */
  public WebApplicationContext servletContext(String servletName)
  {
    // Null when no servlet of that name has published its context.
    return (WebApplicationContext) webapp.getServletContext().getAttribute(
        "org.springframework.web.servlet.FrameworkServlet.CONTEXT." + servletName);
  }

  public void stop() throws Exception
  {
    server.stop();
  }
}
