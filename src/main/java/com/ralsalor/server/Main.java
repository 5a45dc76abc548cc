package com.ralsalor.server;

import com.ralsalor.console.controllers.ApplicationsController;
import com.ralsalor.core.auth.impl.AuthenticationFilter;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.resource.WebContentServlet;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.Security;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import javax.persistence.EntityManagerFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * The server's start: reads the settings, creates the beans of the Spring context, opens the
 * database, brings the deployed applications in line with it and serves the console's REST API
 * (ApplicationsController) under /console/api and the deployed applications' web content under
 * /apps, behind the authentication filter.
 *
 * Usage: java -jar backend.jar [settings file]
 */
public class Main {

	public static final String CONSOLE_API_PREFIX = "/console/api";

	private static final String DSIG_POLICY_PROPERTY = "jdk.xml.dsig.secureValidationPolicy";

	private final Server server;

	private Main(Server server) {
		this.server = server;
	}

	public static void main(String[] args) throws Exception {
		Main main = start(args.length > 0 ? args[0] : System.getProperty(RalsalorConfiguration.CONFIG_FILE_PROPERTY));
		main.server.join();
	}

	/**
	 * Starts the server with the default settings overridden by the given file (may be null).
	 */
	public static Main start(String settingsFile) throws Exception {
		allowSha1XmlSignatures();
		RalsalorConfiguration config = RalsalorConfiguration.load(settingsFile);
		File dataDir = new File(config.getProperty("ralsalor.data.dir"));
		dataDir.mkdirs();
		System.setProperty("derby.stream.error.file", new File(dataDir, "derby.log").getPath());

		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext();
		context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("ralsalor", config.getProperties()));
		context.setConfigLocation("ralsalor-context.xml");
		RssBrokerUtils.setBeanFactory(context);
		context.refresh();
		// opens the database, creating its tables when needed
		context.getBean("entityManagerFactory", EntityManagerFactory.class).createEntityManager().close();
		// unpacks the applications of the database that the resources folder lacks
		context.getBean("widgetService", WidgetService.class).syncApplicationsFromDBTransaction();

		Server server = new Server(new InetSocketAddress(config.getProperty("ralsalor.http.host"), config.getIntProperty("ralsalor.http.port")));
		ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.SESSIONS);
		handler.addFilter(new FilterHolder(new AuthenticationFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		ServletHolder api = new ServletHolder(new HttpServletDispatcher());
		api.setInitParameter("resteasy.servlet.mapping.prefix", CONSOLE_API_PREFIX);
		api.setInitParameter("resteasy.resources", ApplicationsController.class.getName());
		handler.addServlet(api, CONSOLE_API_PREFIX + "/*");
		handler.addServlet(new ServletHolder(new WebContentServlet()), WebContentServlet.PATH + "/*");
		server.setHandler(handler);
		try {
			server.start();
		} catch (Exception e) {
			server.stop();
			context.close();
			throw e;
		}
		return new Main(server);
	}

	/**
	 * The WS-Security service signs and validates with RSA-SHA1, which the JDK's default XML
	 * signature policy refuses: the SHA-1 entries are taken out of that policy.
	 */
	private static void allowSha1XmlSignatures() {
		String policy = Security.getProperty(DSIG_POLICY_PROPERTY);
		if (policy == null) return;
		StringBuilder allowed = new StringBuilder();
		for (String entry : policy.split(",")) {
			if (entry.trim().startsWith("disallowAlg") && entry.toLowerCase().contains("sha1")) continue;
			if (allowed.length() > 0) allowed.append(',');
			allowed.append(entry.trim());
		}
		Security.setProperty(DSIG_POLICY_PROPERTY, allowed.toString());
	}

	public int getPort() {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}
}
