package com.ralsalor.gadgets.resource;

import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Serves the deployed applications' web content: GET /apps/APPID/ENV/PATH answers the file PATH of
 * the application's www folder, and the application's root its welcome page.
 */
public class WebContentServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** The servlet path of the applications' requests */
	public static final String PATH = "/apps";

	private static final String WELCOME_PAGE = "default/" + WebResource.MAIN_FILE;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String[] parts = String.valueOf(request.getPathInfo()).split("/", 4);
		File file = parts.length < 3 ? null : find(parts[1], parts[2], parts.length < 4 || parts[3].isEmpty() ? WELCOME_PAGE : parts[3]);
		if (file == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType(getServletContext().getMimeType(file.getName()));
		FileUtils.copyFile(file, response.getOutputStream());
	}

	/** @return the file of the application's www folder, or null when there is none */
	private static File find(String appId, String envId, String path) throws IOException {
		for (Gadget gadget : GadgetUtils.getWidgetService().getAllGadgets()) {
			if (!gadget.getUniqueName().equals(appId)) {
				continue;
			}
			for (GadgetApplication application : gadget.getGadgetApplicationMap().values()) {
				if (application.getEnvironmentId().equals(envId)) {
					File www = new File(ApplicationFolder.of(application), "www").getCanonicalFile();
					File file = new File(www, path).getCanonicalFile();
					return file.isFile() && file.getPath().startsWith(www.getPath() + File.separator) ? file : null;
				}
			}
		}
		return null;
	}
}
