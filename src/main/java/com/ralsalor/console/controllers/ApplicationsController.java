/*
 * Exposes the JAX-RS endpoints under "applications" that the admin console calls to list, inspect,
 * upload, delete and configure deployed applications and their per-environment versions. Endpoints
 * keyed by an application name go straight to the widget service. Endpoints keyed by a numeric
 * gadgetAppId first load the GadgetApplication through getGadgetApplicationById and then change
 * it, build a resource from it, or hand it to a service. Version access rules are read and written
 * through the app version access service inside a new transaction. Both the access-rule endpoint
 * and the CSV endpoint validate locale codes with parseLocale. Results go back as ApplicationModel
 * JSON, Status JSON, plain-text URLs, or files and streams sent as attachments.
 */
package com.ralsalor.console.controllers;

import au.com.bytecode.opencsv.CSVReader;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ralsalor.adapters.http.UnicodeReader;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.FileTemplate;
import com.ralsalor.console.application.ResourceDeployer;
import com.ralsalor.console.application.Services;
import com.ralsalor.console.models.ApplicationModel;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.EnvironmentNotSupportedException;
import com.ralsalor.gadgets.GadgetDeployException;
import com.ralsalor.gadgets.api.GadgetAPIRequestCoder;
import com.ralsalor.gadgets.bean.AppVersionAccessAction;
import com.ralsalor.gadgets.bean.AppVersionAccessData;
import com.ralsalor.gadgets.bean.Gadget;
import com.ralsalor.gadgets.bean.GadgetApplication;
import com.ralsalor.gadgets.resource.ApplicationBinaryResource;
import com.ralsalor.gadgets.resource.ApplicationPublicResource;
import com.ralsalor.gadgets.resource.GadgetThumbnailResource;
import com.ralsalor.gadgets.resource.WebResource;
import com.ralsalor.gadgets.resource.WebRootResource;
import com.ralsalor.gadgets.utils.GadgetUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.annotations.cache.Cache;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartInput;
import org.jboss.resteasy.spi.BadRequestException;
import org.jboss.resteasy.spi.InternalServerErrorException;
import org.jboss.resteasy.spi.NotFoundException;

/**
 * REST API exposed to the admin console UI
 * 
 * 
 */
@Path("applications")
@Produces("application/json; charset=utf-8")
public class ApplicationsController {

    /**
     * Message keys resolved through the logger's formatter against the CORE bundle, so the same
     * key serves both for the logged text and for the error text returned to the client.
     */
    private static final String LOGGER_NULL_IS_INVALIDE_LOCK_PARAMETER = "logger.nullIsInvalideLockParameter";
    private static final String LOGGER_ACTION_NOT_FOUND = "logger.actionNotFound";
    private static final String LOGGER_PARSE_FAILURE = "logger.invalidJSON";
    private static final String LOGGER_INVALID_LOCALE = "logger.invalidLocale";

    private static final RalsalorServerLogger logger = 
            new RalsalorServerLogger(ApplicationsController.class, RalsalorLogger.MessagesBundles.CORE);

    @GET
    @Path("all")
    public List<ApplicationModel> getApplications() {
        // Each gadget becomes an ApplicationModel. A gadget whose model constructor throws is
        // logged by message and left out, so one bad entry does not fail the whole listing.
        Collection<Gadget> allApplications = Services.getWidgetService().getAllGadgets();
        ArrayList<ApplicationModel> models = new ArrayList<ApplicationModel>();
        for (Gadget application : allApplications) {
            try {
                models.add(new ApplicationModel(application));
            } catch (Exception e) {
                logger.warnNoExternalization("getApplications",e.getMessage());
            }
        }

        // Sorts by lower-cased name so case does not affect order, e.g. "beta" and "Alpha" come
        // out as Alpha, beta.
        Collections.sort(models, new Comparator<ApplicationModel>() {
            public int compare(ApplicationModel o1, ApplicationModel o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });

        return models;
    }

    @GET
    @Path("get/{applicationName}")
    public ApplicationModel getApplication(@PathParam("applicationName") String applicationName) {
        Gadget application = Services.getWidgetService().getGadget(applicationName);
        return new ApplicationModel(application);
    }

    @POST
    @Path("delete/{applicationName}")
    public void deleteApplication(@PathParam("applicationName") String applicationName) {
        Services.getWidgetService().deleteGadget(applicationName);
    }

    @GET
    @Path("thumbnail/{applicationName}")
    @Produces("image/png; charset=utf-8")
    @Cache
    public File getApplicationThumbnail(@PathParam("applicationName") String applicationName) {
        // The thumbnail is served as the File of the named application's thumbnail resource.
        // @Cache lets clients reuse the response.
        GadgetThumbnailResource thumbnail = new GadgetThumbnailResource(applicationName);
        return thumbnail.getFile();
    }

    @POST
    @Path("upload")
    @Consumes("multipart/form-data")
    // the response is declared as text/html although it is in fact JSON
    @Produces("text/html; charset=utf-8")
    public String uploadApplication(MultipartInput input) {
        // The status starts as SUCCESS and each deployment adds its own results to it. The first
        // exception ends the loop, so parts after a failing one are not deployed. Their failure
        // status is appended, and the combined status is returned as JSON.
        Status status = Status.createStatus(Status.Severity.SUCCESS);

        try {
            for (InputPart inputPart : input.getParts()) {
                ResourceDeployer.deployApplication(inputPart, status);
            }
        } catch (GadgetDeployException e) {
            // A GadgetDeployException carries its own Status, which is merged as is. Any other
            // exception is wrapped into a Status built from the exception.
            status.add(e.getStatus());
        } catch (Exception e) {
            status.add(Status.createStatus(e));
        }

        return status.toJSON();
    }

    @POST
    @Path("setAccessRule/{gadgetAppId}")
    public String setApplicationVersionAccessRule(@PathParam("gadgetAppId") Long gadgetAppId, @FormParam("action") String action,
            @FormParam("message") String message, @FormParam("downloadLink") String downloadLink, @FormParam("multiLanguageMessagesJSON") String multiLanguageMessagesJSON) {

        // Holds the locale being checked so that the error message can name the value that failed.
        String currentLocale = null;
        JSONArray messages = null;
        
        try{
            // Each entry of the submitted array is expected to be an object with a "locale" key. A
            // "language" display name is added to it in place, so the stored array is richer than
            // the one received.
            messages = JSONArray.parse(multiLanguageMessagesJSON);
            Iterator<?> i = messages.iterator();
            while (i.hasNext()) {
                JSONObject entry = (JSONObject) i.next();
                currentLocale = (String) entry.get("locale");
                Locale locale = parseLocale(currentLocale);
                entry.put("language", locale.getDisplayLanguage());
            }
        }catch (IOException e) {
            // An IOException is reported as invalid JSON. Any other failure here, such as a bad
            // locale string or an element that is not an object, is reported as an invalid locale
            // and names the last locale read.
            String error = logger.getFormatter().format(LOGGER_PARSE_FAILURE);
            return Status.createStatus(Status.Severity.ERROR, "error", error).toJSON();  
        }catch (Exception e) {
            String error = logger.getFormatter().format(LOGGER_INVALID_LOCALE, currentLocale);
            return Status.createStatus(Status.Severity.ERROR, "error", error).toJSON();           
        }
        
        // The anonymous action can only capture effectively final locals, and messages is assigned
        // twice, so it is copied first.
        final JSONArray finalMessages = messages;

        // The rule is read and written in its own new transaction. Exceptions thrown inside, such
        // as NotFoundException, leave the method before the SUCCESS status is built.
        RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRES_NEW, new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                GadgetApplication app = getGadgetApplicationById(gadgetAppId);

                // If the application does not support remote disable, the request is only logged
                // and the action returns. The method still answers with SUCCESS.
                if (!app.isSupportsRemoteDisable()) {
                    logger.warnNoExternalization("setApplicationVersionAccessRule", app.getDeploymentData().getApplicationId()
                                    + " doesn't check for remote disable in its authentication config xml" + action + " request ignored.");
                    return null;
                }

                AppVersionAccessData rule = GadgetUtils.getAppVersionAccessService().getAppVersionAccessData(app);
                AppVersionAccessAction ruleAction;

                // The action is matched case-insensitively against the BLOCK and NOTIFY ids, or
                // the literal "delete". Any other value is logged and rejected with
                // NotFoundException.
                if (AppVersionAccessAction.BLOCK.getId().equalsIgnoreCase(action)) {
                    ruleAction = AppVersionAccessAction.BLOCK;
                } else if (AppVersionAccessAction.NOTIFY.getId().equalsIgnoreCase(action)) {
                    ruleAction = AppVersionAccessAction.NOTIFY;
                } else if ("delete".equalsIgnoreCase(action)) {
                    // Delete removes an existing rule and stops there. Deleting when no rule
                    // exists is a not-found error.
                    if (rule != null) {
                        GadgetUtils.getAppVersionAccessService().deleteAppVersionAccessData(rule);
                        return null;
                    } else {
                        throw new NotFoundException("Rule not found.");
                    }
                } else {
                    String error = logger.getFormatter().format(LOGGER_ACTION_NOT_FOUND, action);
                    logger.error("setApplicationVersionAccessRule", LOGGER_ACTION_NOT_FOUND, action);
                    throw new NotFoundException(error);
                }

                // With no stored rule, a new one is built from the application's gadget,
                // environment and version, and it keeps the messages JSON string as submitted. An
                // existing rule is updated in place: it gets the re-serialized array with the
                // added language names and a fresh created time.
                if (rule == null) {
                    rule = new AppVersionAccessData(app.getGadget(), app.getEnvironment(), app.getVersion(), message, ruleAction, downloadLink,
                    multiLanguageMessagesJSON);
                    
                } else {
                    rule.setAction(ruleAction);
                    rule.setMessage(message);
                    rule.setDownloadLink(downloadLink);
                    rule.setMultiLanguageMessagesJSON(finalMessages.toString());
                    rule.setCreatedTime(new Date());
                }

                GadgetUtils.getAppVersionAccessService().storeAppVersionAccessData(rule);
                return null;
            }
        });

        return Status.createStatus(Status.Severity.SUCCESS).toJSON();
    }

    @POST
    @Path("setAuthenticityRule/{gadgetAppId}")
    public void setApplicationAuthenticityCheckRule(@PathParam("gadgetAppId") Long gadgetAppId, @FormParam("action") String action) {
        GadgetApplication app = getGadgetApplicationById(gadgetAppId);

        // Applications that do not check authenticity are only logged, and the request returns
        // with no change. The action value is passed to the widget service without being checked
        // here.
        if (!app.isSupportsAuthenticity()) {
            logger.warnNoExternalization("setApplicationAuthenticityCheckRule", "can't set authenticity for "
                    + app.getDeploymentData().getApplicationId() + " . It doesn't check for authenticity in its authentication config xml.");
            return;
        }

        Services.getWidgetService().setApplicationAuthenticityCheckRule(app, action);
    }

    @POST
    @Path("setVersionLock/{gadgetAppId}")
    public void setApplicationVersionLock(@PathParam("gadgetAppId") Long gadgetAppId, @FormParam("lock") Boolean lock) {
        // A missing or unparsable "lock" form field arrives as null. It is logged and rejected
        // before any lookup, so only true or false reach the widget service.
        if (lock == null) {
            String error = logger.getFormatter().format(LOGGER_NULL_IS_INVALIDE_LOCK_PARAMETER);
            logger.error("setApplicationVersionLock", LOGGER_NULL_IS_INVALIDE_LOCK_PARAMETER);
            throw new IllegalArgumentException(error);
        }

        GadgetApplication app = getGadgetApplicationById(gadgetAppId);
        Services.getWidgetService().setApplicationVersionLock(app, lock);
    }

    @POST
    @Path("deleteGadgetApplication/{gadgetAppId}")
    public void deleteGadgetApplication(@PathParam("gadgetAppId") Long gadgetAppId) {
        // Removes only this one version of the application, unlike deleteApplication, which works
        // on the application as a whole by name.
        GadgetApplication app = getGadgetApplicationById(gadgetAppId);
        Services.getWidgetService().undeployApplication(app);
    }

    @GET
    @Path("getPublishUrl/{gadgetAppId}")
    @Produces("text/plain; charset=utf-8")
    public String getPublishUrl(@PathParam("gadgetAppId") Long gadgetAppId) {
        String url = null;
        GadgetApplication app = getGadgetApplicationById(gadgetAppId);
        Environment env = app.getEnvironment();
        // Embedded and mobile web apps publish their web resource URL. Facebook apps publish an
        // API URL encoded for "fbcallback". For every other environment url stays null.
        if (env == Environment.EMBEDDED || env == Environment.MOBILEWEBAPP) {
            try {
                url = new WebResource(app, null).getURL().toExternalForm();
            } catch (MalformedURLException e) {
                throw new InternalServerErrorException("Failed constructing URL.");
            }
        } else if (env == Environment.FACEBOOK) {
            url = GadgetAPIRequestCoder.encode(app, "fbcallback").toExternalForm();
        }
        return url;
    }

    @GET
    @Path("getPublicResource/{gadgetAppId}")
    @Produces("application/octet-stream")
    @Cache
    public InputStream getPublicResource(@PathParam("gadgetAppId") Long gadgetAppId, @Context HttpServletResponse response) throws IOException {
        GadgetApplication gadgetApplication = getGadgetApplicationById(gadgetAppId);
        Environment env = gadgetApplication.getEnvironment();
        // Only the iGoogle environment has a downloadable public descriptor. Any other environment
        // is rejected with a bad request that names the environment id.
        if (env == Environment.IGOOGLE) {
            ApplicationPublicResource descriptorResource = new ApplicationPublicResource(gadgetApplication, "descriptor.xml");
            String content = descriptorResource.getContent();
            Map<String, String> tokens = new HashMap<String, String>();
            // Fills the ${thumbnail} and ${welcomePageURL} placeholders in descriptor.xml with
            // absolute URLs for this application.
            tokens.put("${thumbnail}", new WebRootResource(gadgetApplication, "defaultThumbnail.png").getURL().toExternalForm());
            tokens.put("${welcomePageURL}", WebResource.getMainFileResource(gadgetApplication, "default").getURL().toExternalForm());

            String newContent = FileTemplate.replaceTokens(tokens, content);
            // The download name is built from the gadget's unique name, e.g. "shop" gives
            // "shop-ig-descriptor.xml".
            response.setHeader("Content-Disposition", "attachment;filename="+gadgetApplication.getGadget().getUniqueName()+ "-ig" + "-descriptor.xml");

            return IOUtils.toInputStream(newContent);
        }
        throw new BadRequestException("This request does not support the " + env.getId() + " environment");
    }

    @GET
    @Path("getBinaryApp/{gadgetAppId}")
    @Produces("application/octet-stream")
    @Cache
    public File getBinaryApplication(@PathParam("gadgetAppId") Long gadgetAppId, @Context HttpServletResponse response) {
        GadgetApplication app = getGadgetApplicationById(gadgetAppId);
        ApplicationBinaryResource resource;

        // Building the binary resource fails for environments that have no binary package. That
        // failure is reported to the client as a bad request.
        try {
            resource = new ApplicationBinaryResource(app);
        } catch (EnvironmentNotSupportedException e) {
            throw new BadRequestException(e.getMessage());
        }

        File file = resource.getFile();
        // The attachment keeps the file's own name on disk.
        response.setHeader("Content-Disposition", "attachment;filename=" + file.getName());
        return file;
    }

    @SuppressWarnings("unchecked")
    @POST
    @Path("parseCSV")
    @Consumes("multipart/form-data")
    // the response is declared as text/html although it is in fact JSON
    @Produces("text/html; charset=utf-8")
    public String parseCSV(MultipartInput input) {
        // The non-empty lines of every uploaded part are joined into one buffer, so several files
        // are parsed as one CSV.
        StringBuffer receivedData = new StringBuffer();
        JSONArray localesArray = new JSONArray();
        String defaultMessage = null;
        String currentLocale = null;

        try {
            for (InputPart inputPart : input.getParts()) {
                InputStream is = inputPart.getBody(InputStream.class, null);
                // Reads each part as text, with UTF-8 given as the encoding.
                UnicodeReader ur = new UnicodeReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(ur);
                String line;
                // collect the non-empty lines of all parts
                while ((line = br.readLine()) != null) {
                    if (!line.isEmpty()) {
                        receivedData.append(line + "\n");
                    }
                }
                br.close();
                ur.close();
                is.close();
            }

            // Each record must have at least two columns, the locale and the message. A record
            // with fewer columns throws, and that is reported as an invalid locale error.
            CSVReader reader = new CSVReader(new StringReader(receivedData.toString()));

            for (String[] record : reader.readAll()) {

                // A record with an empty first column gives the default message. If there are
                // several, the last one wins.
                if (record[0].length() == 0) {
                    defaultMessage = record[1];
                } else {
                    currentLocale = record[0];
                    Locale locale = parseLocale(currentLocale); // throw exception if locale is invalid
                    // Display names come from the JVM default locale. For a code with no country
                    // such as "fr", the trailing space is trimmed, giving "French".
                    String displayLanguage = locale.getDisplayLanguage() + " " + locale.getDisplayCountry();

                    JSONObject localeJson = new JSONObject();
                    localeJson.put("locale", currentLocale);
                    localeJson.put("language", displayLanguage.trim());
                    localeJson.put("message", record[1]);

                    localesArray.add(localeJson);
                }
            }
        } catch (Exception e) {
            // Any failure, whether reading, parsing or locale validation, returns an error Status
            // naming the last locale read. That locale is null if the failure came before any
            // locale row.
            String error = logger.getFormatter().format(LOGGER_INVALID_LOCALE, currentLocale);
            return Status.createStatus(Status.Severity.ERROR, "error", error).toJSON();
        }

        // On success the result is {"localeMessages":[...]}, with "defaultMessage" added only when
        // the CSV had a row with an empty locale.
        JSONObject response = new JSONObject();
        response.put("localeMessages", localesArray);
        if (null != defaultMessage) {
            response.put("defaultMessage", defaultMessage);
        }

        return response.toString();
    }

    /**
     * Parse locale string
     * 
     * @param localeString
     *            - locale string (i.e. en_US or en)
     * @return the locale object
     * @throws Exception
     *             if locale is not supported
     */

    private Locale parseLocale(String localeString) throws Exception {
        Locale locale = null;
        
        // Only two shapes are accepted, by length. A 2-character code is a language alone. A
        // 5-character code is split around its third character, so "en_US" gives language "en" and
        // country "US". Any other length, e.g. "eng", throws. A null string throws
        // NullPointerException, which callers also catch as Exception.
        if (localeString.length() == 2) {
            locale = new Locale(localeString);
            // getISO3Language throws MissingResourceException when no three-letter code exists,
            // which rejects unknown codes that the Locale constructor would accept.
            locale.getISO3Language(); // will throw if correspond locale does not exists
        } else if (localeString.length() == 5) {
            locale = new Locale( localeString.substring(0, 2), localeString.substring(3, 5));

            locale.getISO3Language();
            // The country is checked the same way, so both halves of a 5-character code must be
            // known.
            locale.getISO3Country();
        } else {
            throw new Exception();
        }
        return locale;
    }


    /**
     * The parameter is a primitive long, so a null Long from a caller throws NullPointerException
     * on unboxing before the DAO is called.
     */
    private GadgetApplication getGadgetApplicationById(long gadgetAppId) {
        return GadgetUtils.getGadgetDAO().getGadgetApplicationById(gadgetAppId);
    }
}
