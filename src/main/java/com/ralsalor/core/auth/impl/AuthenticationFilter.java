package com.ralsalor.core.auth.impl;

import com.ibm.json.java.JSONObject;
import com.ralsalor.console.application.Services;
import com.ralsalor.core.auth.api.ProtectedResource;
import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.resource.WebContentServlet;
import com.ralsalor.server.auth.api.AuthenticationResult;
import com.ralsalor.server.auth.api.AuthenticationStatus;
import com.ralsalor.server.auth.impl.RalsaLorAuthenticationException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

/**
 * Runs every request through the authentication context of its session: the session's logins
 * see the request first; then the protected resource that the path belongs to is authenticated
 * (its realms answer with challenges until they are logged in) before the request goes on.
 * A POST to a path ending with j_logout logs out of the realm named by its "realm" parameter, or
 * of every realm.
 */
public class AuthenticationFilter implements Filter {

	public static final String LOGOUT_ACTION = "j_logout";

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		AuthenticationContext context = AuthenticationContext.getOrCreateAuthenticationContext(request.getSession(true));
		HttpServletRequest authRequest = authenticationRequest(request);
		AuthenticationContext.setInvocationThreadContext(context, null, authRequest, response);
		ClientData.getInstance().setUserAgent(request.getHeader("User-Agent"));
		try {
			AuthenticationResult result = context.processRequest(authRequest, response);
			if (result.getStatus() != AuthenticationStatus.SUCCESS) {
				writeResult(response, result);
				return;
			}
			String path = request.getRequestURI().substring(request.getContextPath().length());
			if ("POST".equals(request.getMethod()) && path.endsWith(LOGOUT_ACTION)) {
				logout(context, request.getParameter("realm"));
				response.setContentType("application/json; charset=utf-8");
				response.getWriter().write("{\"loggedOut\":true}");
				return;
			}
			try {
				context.pushCurrentResource(findResource(path));
				chain.doFilter(request, response);
			} finally {
				context.popCurrentResource();
			}
		} catch (RalsaLorAuthenticationException e) {
			if (e.getResult() != null) {
				writeResult(response, e.getResult());
			}
		} finally {
			AuthenticationContext.clearThreadContext();
			ClientData.clear();
		}
	}

	/**
	 * The authentication context reads a request's path info as /APPID/ENV/...: that is the path
	 * info of the applications' requests, and other requests have none.
	 */
	private static HttpServletRequest authenticationRequest(HttpServletRequest request) {
		if (WebContentServlet.PATH.equals(request.getServletPath())) {
			return request;
		}
		return new HttpServletRequestWrapper(request) {
			@Override
			public String getPathInfo() {
				return null;
			}
		};
	}

	private void logout(AuthenticationContext context, String realm) {
		if (realm != null) {
			context.logout(realm);
		} else {
			context.logoutAll();
		}
	}

	/**
	 * @return the first resource whose URL patterns match the path (the configuration's static
	 * resources, then the deployed applications'), or null when it is not protected
	 */
	private ProtectedResource findResource(String path) {
		for (ProtectedResource resource : Services.getLoginService().getStaticResources()) {
			if (resource.matches(path)) {
				return resource;
			}
		}
		for (Gadget gadget : Services.getWidgetService().getAllGadgets()) {
			for (GadgetApplication application : gadget.getGadgetApplicationMap().values()) {
				if (application.getProtectedResource().matches(path)) {
					return application.getProtectedResource();
				}
			}
		}
		return null;
	}

	/** A challenge goes out as 401, a failure as 403, with the result's JSON. */
	private void writeResult(HttpServletResponse response, AuthenticationResult result) throws IOException {
		if (response.isCommitted()) {
			return;
		}
		response.setStatus(result.getStatus() == AuthenticationStatus.CLIENT_INTERACTION_REQUIRED ? HttpServletResponse.SC_UNAUTHORIZED
				: HttpServletResponse.SC_FORBIDDEN);
		response.setContentType("application/json; charset=utf-8");
		JSONObject json = result.getJson();
		response.getWriter().write(json == null ? "{}" : json.toString());
	}
}
