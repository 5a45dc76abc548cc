/*
 * Keeps the deployed gadgets, and the environment applications inside each one, in an in-memory
 * cache that mirrors the database, and deploys, syncs and undeploys them on the filesystem. A
 * deploy works in stages: it validates the uploaded archive, stores its raw bytes as cluster
 * synchronization data, and writes the gadget and application rows. A sync then unpacks every
 * database application whose folder is missing or stale under the resources root, and deletes
 * folders that no database application matches. The cache, the set of failed deployable hashes and
 * one static fair read/write lock are shared by all these paths. Spring must inject the DAO and
 * the environment manager before afterPropertiesSet runs.
 */
package com.ralsalor.gadgets.bean;

import com.ralsalor.common.lang.MapRunnable;
import com.ralsalor.common.log.RalsalorLogger;
import com.ralsalor.common.log.RalsalorServerLogger;
import com.ralsalor.common.status.Status;
import com.ralsalor.common.type.DeploymentData;
import com.ralsalor.common.type.Environment;
import com.ralsalor.common.util.FileUtilities;
import com.ralsalor.common.util.GadgetApplicationStrings;
import com.ralsalor.common.util.GeneralUtil;
import com.ralsalor.common.util.zip.UnZipper;
import com.ralsalor.console.application.Services;
import com.ralsalor.core.auth.impl.SecurityTestArray;
import com.ralsalor.core.clustering.ClusterSynchronizationDAO;
import com.ralsalor.core.exceptions.InconsistentStateException;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.GadgetDeployException;
import com.ralsalor.gadgets.GadgetEnvironmentMgr;
import com.ralsalor.gadgets.GadgetInstumentedException;
import com.ralsalor.gadgets.GadgetRuntimeException;
import com.ralsalor.gadgets.api.WidgetService;
import com.ralsalor.gadgets.deployers.base.EnvironmentDeployer;
import com.ralsalor.gadgets.deployers.optimization.EnvironmentDeployerFactory;
import com.ralsalor.gadgets.resource.GadgetDeploymentDataResource;
import com.ralsalor.gadgets.utils.GadgetUtils;
import com.ralsalor.gadgets.utils.GadgetsMessages;
import com.ralsalor.integration.notification.NotificationDAO;
import com.ralsalor.integration.notification.RegisteredApplication;
import com.ralsalor.server.bundle.api.RalsalorConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.InitializingBean;

/**
 * Implements the WidgetService functionality
 */
public class WidgetServiceBean implements WidgetService, InitializingBean {

	private GadgetDAO gadgetDAO = null;
	private GadgetEnvironmentMgr envMgr = null;

	/**
	 * Maps a gadget's unique name to its Gadget; it is filled at startup, read on every lookup and
	 * updated by deploy, sync and undeploy under the write lock.
	 */
	private final Map<String, Gadget> deployedGadgetsCache = new ConcurrentHashMap<String, Gadget>();

	/**
	 * Holds the hashes of deployables whose sync failed, so later syncs skip them instead of
	 * retrying; nothing in this class ever removes an entry, so a hash stays skipped until it
	 * changes.
	 */
	private final Collection<String> deployableHashesFailedToDeploy = new HashSet<String>();

	/**
	 * This lock is static, so every instance shares it, and it is fair (true), so waiting threads
	 * get it roughly in arrival order; writers take it around any change to deployed folders or
	 * the cache.
	 */
	private final static ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock(true);

	/**
	 * This single instance is reused by every cluster sync, so its synchronized sync method also
	 * serializes cluster syncs against each other.
	 */
	private ClusterSyncApplicationTransaction clusterSyncApplicationTransaction;

	/**
	 * Lists the environments whose applications can receive push notifications;
	 * getGadgetApplicationsUsingPush matches registered applications only against these.
	 */
	private static final Set<Environment> PUSH_ENVS = new HashSet<Environment>(Arrays.asList(new Environment[] {
			Environment.ANDROID, Environment.IPAD, Environment.IPHONE, Environment.BLACKBERRY, Environment.WINDOWSPHONE8,
			Environment.ANDROIDNATIVE, Environment.IOSNATIVE }));

	private static final RalsalorServerLogger logger = new RalsalorServerLogger(WidgetServiceBean.class,
			RalsalorLogger.MessagesBundles.CORE);

	public void setGadgetEnvironmentManager(GadgetEnvironmentMgr gadgetEnvironmentManager) {
		this.envMgr = gadgetEnvironmentManager;
	}

	public void setGadgetDAO(GadgetDAO gadgetDAO) {
		this.gadgetDAO = gadgetDAO;
	}

	/**
	 * Spring calls this after both setters have run. The cache is loaded first, and the sync
	 * transaction is built last, so syncApplicationsFromDBTransaction fails if it is called before
	 * this method finishes.
	 */
	public void afterPropertiesSet() {
		populateDployedGadgets();
		envMgr.validateWidgetResourcesExist();
		clusterSyncApplicationTransaction = new ClusterSyncApplicationTransaction();
	}

	/**
	 * Other classes get the same static lock through this method, so they can coordinate with
	 * deploys and undeploys.
	 */
	public static ReentrantReadWriteLock getReadwritelock() {
		return READ_WRITE_LOCK;
	}

	/**
	 * Returns the cache's live values view rather than a copy, so callers see later additions and
	 * removals.
	 */
	public Collection<Gadget> getAllGadgets() {
		return deployedGadgetsCache.values();
	}

	/**
	 * Caches only gadgets that report themselves valid; invalid ones are logged and left out. An
	 * invalid environment application is only warned about and stays inside its cached gadget.
	 */
	private void populateDployedGadgets() {

		synchronized (deployedGadgetsCache) {
			List<Gadget> allGadgets = gadgetDAO.getAllGadgets();
			for (Gadget gadget : allGadgets) {
				if (gadget.isValid()) {
					deployedGadgetsCache.put(gadget.getUniqueName(), gadget);

					GadgetApplicationMap gadgetApplications = gadget.getGadgetApplicationMap();
					for (GadgetApplication gadgetApp : gadgetApplications.values()) {
						try {
							if (!gadgetApp.isValid()) {
								logger.warn("populateDployedGadgets", "logger.envIsNotValid", gadgetApp.getUniqueName(),
										gadgetApp.getInvalidReason());
							}
						} catch (IllegalStateException e) {
							// its folder is missing: the start's sync unpacks it again from the DB
							logger.warn("populateDployedGadgets", "logger.envIsNotValid", gadgetApp.getUniqueName(), e.getMessage());
						}
					}
				} else {
					logger.warn("populateDployedGadgets", "logger.appIsNotValid", gadget);
				}
			}
		}
	}

	/**
	 * On a cache miss the gadget is loaded from the DB and cached. A name that is missing from
	 * both throws GADGET_NOT_FOUND instead of returning null.
	 */
	public Gadget getGadget(String name) {
		Gadget gadget = deployedGadgetsCache.get(name);
		if (gadget == null) {
			synchronized (deployedGadgetsCache) {
				if (gadget == null) {
					gadget = gadgetDAO.getGadget(name);
					if (gadget == null) {
						throw new GadgetInstumentedException("There is no application in the DB with the id '" + name
								+ "'.", null, GadgetsMessages.GADGET_NOT_FOUND, name);
					}
					deployedGadgetsCache.put(name, gadget);
				}
			}
		}
		return gadget;
	}

	public GadgetApplication getGadgetApplication(String gadgetName, String environmentId, String version) {

		// Resolves the gadget through getGadget, so an unknown gadget name throws; the result is
		// whatever the gadget's application map holds for that environment and version, which may
		// be null.
		return getGadget(gadgetName).getGadgetApplicationMap().get(Environment.get(environmentId), version);
	}

	public Map<Gadget, List<RegisteredApplication>> getGadgetApplicationsUsingPush() {
		NotificationDAO notificationDAO = (NotificationDAO) RssBrokerUtils.getBeanFactory().getBean("notificationDAO");
		// The key is the application id plus the mediator type name, so for example "app_iphone"
		// registered with two mediators gives two entries; a duplicate of the same pair keeps only
		// the last one read.
		Map<String, RegisteredApplication> registeredApplications = new HashMap<String, RegisteredApplication>();
		for (RegisteredApplication registeredApplication: notificationDAO.getRegisteredApplications()) {
			String uId = registeredApplication.getApplicationId() + "_" + registeredApplication.getMediatorType().name();
			registeredApplications.put(uId, registeredApplication);
		}
		
		Map<Gadget, List<RegisteredApplication>> map = new HashMap<Gadget, List<RegisteredApplication>>();
		for (Gadget application : getAllGadgets()) {
			ArrayList<RegisteredApplication> regapps = new ArrayList<RegisteredApplication>();
			for (GadgetApplication gadgetApp : application.getGadgetApplicationMap().values()) {
				String uniqueName = gadgetApp.getUniqueName();
				// Only applications in a push environment are matched; their unique name is
				// compared with each registered application's id.
				if (PUSH_ENVS.contains(gadgetApp.getEnvironment())) {
					for (RegisteredApplication registeredApplication: registeredApplications.values()) {
						if (registeredApplication.getApplicationId().equals(uniqueName)) {
							regapps.add(registeredApplication);
						}
					}
				}
			}
			// Gadgets with no matching registered application are left out of the result entirely.
			if (!regapps.isEmpty()) {
				map.put(application, regapps);
			}
		}
		return map;
	}

	/**
	 * Runs in a REQUIRED transaction and holds the write lock across folder deletion, undeploy of
	 * each application, cache removal and DB deletion, so no sync sees a half-deleted gadget.
	 */
	public void deleteGadget(final String gadgetName) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			public Object run() {
				try {
					getReadwritelock().writeLock().lock();
					logger.debug("deleteGadget", "Deleting gadget: " + gadgetName);

					Gadget persistentGadget = gadgetDAO.getGadget(gadgetName);
					if (persistentGadget == null) {
						throw new GadgetInstumentedException("There is no application in the DB with the id '"
								+ gadgetName + "'.", null, GadgetsMessages.GADGET_NOT_FOUND, gadgetName);
					}
					// delete the whole gadget folder
					String dirPath = new GadgetDeploymentDataResource(gadgetName).getDirPath();
					// A failure to delete the folder is only logged, and deletion of the DB rows
					// and cache entries goes on.
					try {
						FileUtils.forceDelete(new File(dirPath));
					} catch (IOException e) {
						logger.warn("deleteGadget", "logger.deleteGadgetFailed", dirPath);
					}

					// undeploy each of the apps from the gadget
					for (GadgetApplication app : persistentGadget.getGadgetApplicationMap().values()) {
						// undeployApplication takes the write lock again; this works because
						// ReentrantReadWriteLock is reentrant for the thread that already holds
						// it.
						undeployApplication(app);
					}
					deployedGadgetsCache.remove(gadgetName);

					gadgetDAO.delete(persistentGadget);

					logger.infoNoExternalization("deleteGadget", "Deleted application '" + gadgetName + "' successfully.");
					return null;
				} finally {
					getReadwritelock().writeLock().unlock();
				}
			}
		});
	}

	/**
	 * Iterates the live ConcurrentHashMap view while deleteGadget removes entries; that map's
	 * iterators are weakly consistent and do not throw ConcurrentModificationException.
	 */
	@Override
	public void deleteGadgets() {
		Collection<Gadget> gadgets = getAllGadgets();
		for (Gadget temp : gadgets) {
			deleteGadget(temp.getUniqueName());
		}
	}

	/**
	 * The write lock is taken outside the transaction, so it stays held until the deploy
	 * transaction has committed or rolled back.
	 */
	public List<GadgetApplication> deployApplication(final File wlappFile, final Status status) {

		try {
			getReadwritelock().writeLock().lock();
			return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new DeployApplicationTransaction(wlappFile,
					status));
		} finally {
			getReadwritelock().writeLock().unlock();
		}

	}

	/**
	 * Shared base for the cluster sync and the deploy transactions. Its sync method brings the
	 * folders under the resources root in line with the DB rows and the stored synchronization
	 * data.
	 */
	private abstract class ApplicationTransaction implements PrivilegedAction<List<GadgetApplication>> {

		/**
		 * Refreshes the gadget row from the unpacked metadata and caches it. It then runs the
		 * deployer for the environment on the unpacked folder, passing updateDB through, and puts
		 * the resulting application into the cached gadget.
		 */
		protected GadgetApplication handleSingleEnvironmentDeployable(File deployTempDir, DeploymentData deploymentData,
				boolean updateDB) throws InvalidDeployableException, IOException {

			Environment environment = Environment.get(deploymentData.getEnvironment());

			Gadget gadget = gadgetDAO.getGadget(deploymentData.getApplicationId());

			// update the gadget from the recently obtained data
			gadget.init(deploymentData);
			deployedGadgetsCache.put(gadget.getUniqueName(), gadget);

			GadgetApplication gadgetApplication = gadgetDAO.getGadgetApplication(gadget.getUniqueName(), environment,
					deploymentData.getVersion());

			EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(environment);
			deployer.deploy(gadgetApplication, deployTempDir, updateDB);
			gadget.updateGadgetApplication(gadgetApplication);

			logger.info("handleSingleEnvironmentDeployable", "logger.deployApp", gadgetApplication);
			return gadgetApplication;
		}

		/**
		 * synchronized locks only this transaction object. A fresh DeployApplicationTransaction is
		 * built per deploy, so concurrent deploys are kept apart by the write lock, not by this
		 * keyword.
		 */
		public synchronized List<GadgetApplication> syncApplicationsStateFromDB(boolean updateDB) throws IOException,
				InvalidDeployableException {
			// The differences are computed under the read lock, which is released before the write
			// lock is taken, because a thread holding only the read lock of a
			// ReentrantReadWriteLock blocks forever trying to get the write lock.
			WidgetServiceBean.getReadwritelock().readLock().lock();
			Collection<String> appsToRemove;
			Collection<String> appsToDeploy;
			try {
				Collection<String> appsOnFilesystem = getApplicationNamesOnFilesystem();
				appsToRemove = getAppsToRemove(appsOnFilesystem);
				appsToDeploy = getAppsToDeploy(appsOnFilesystem);
			} finally {
				WidgetServiceBean.getReadwritelock().readLock().unlock();
			}

			List<GadgetApplication> ans = new LinkedList<GadgetApplication>();
			// When the folders already match the DB, no write lock is taken and the result is an
			// empty list.
			if (appsToDeploy.size() > 0 || appsToRemove.size() > 0) {
				try {
					WidgetServiceBean.getReadwritelock().writeLock().lock();

					for (String appStr : appsToRemove) {
						GadgetApplication app = null;
						try {
							// A folder whose gadget is no longer in the DB makes getGadget throw;
							// that folder is then deleted directly under the resources root rather
							// than undeployed.
							app = getGadgetApplicationFromString(appStr);
						} catch (GadgetInstumentedException e) {
							logger.error("syncApplicationsStateFromDB", "logger.deletedShouldBeUndeployed", appStr);
							logger.debug(e, "syncApplicationsStateFromDB", e.getLocalizedMessage());
							File unusedApp = new File(GadgetUtils.getProps().getGadgetResourcesRoot(), appStr);
							FileUtils.deleteQuietly(unusedApp);
						}
						if (app != null) {
							// Runs the undeploy inline, inside the transaction that is already
							// open, instead of through undeployApplication.
							new UndeployApplicationTransaction(app).run();
							logger.info("syncApplicationsStateFromDB", "logger.removedToSync", appStr);
						}
					}

					for (String appStr : appsToDeploy) {

						ByteArrayInputStream input = null;
						File deployTempDir = null;
						ApplicationSynchronizationData syncData = null;

						try {
							// appStr here is a deployable key from getAppsToDeploy, so the
							// unpacked archive is the one that saveApplicationSynchronizationData
							// stored under that key.
							syncData = ClusterSynchronizationDAO.get().findApplicationSynchronizationData(appStr);
							// A deployable whose hash already failed is skipped; a redeploy that
							// produces a new hash is tried again.
							if (deployableHashesFailedToDeploy.contains(syncData.getDeployableHash())) {
								continue;
							}
							// The temporary folder is created inside the resources root itself,
							// with the prefix "tmp_".
							deployTempDir = FileUtilities.createTemporaryDirectory("tmp_", "", GadgetUtils.getProps()
									.getGadgetResourcesRoot());

							input = new ByteArrayInputStream(syncData.getDeployable());
							UnZipper.getInstance().unpack(input, deployTempDir);

							DeploymentData deploymentData = DeploymentData.get(new File(deployTempDir, "meta"));

							GadgetApplication deployedApp = this.handleSingleEnvironmentDeployable(deployTempDir, deploymentData,
									updateDB);

							ans.add(deployedApp);
						} catch (Exception e) {
							logger.errorNoExternalization("syncApplicationsStateFromDB",
									"Exception in syncApplicationsStateFromDB. Reason: " + e.getLocalizedMessage());

							if (syncData != null) {
								deployableHashesFailedToDeploy.add(syncData.getDeployableHash());
							}
						} finally {
							logger.debug("syncApplicationsStateFromDB", "logger.deploy.sync.cleanup.start");
							IOUtils.closeQuietly(input);
							// Runs whether the deploy succeeded or not, so the unpacked copy never
							// stays under the resources root.
							FileUtils.deleteQuietly(deployTempDir);
							logger.debug("syncApplicationsStateFromDB", "logger.deploy.sync.cleanup.end");
						}
					}
				} finally {
					WidgetServiceBean.getReadwritelock().writeLock().unlock();
				}
			}

			// The validity check runs after the lock is released, and it only logs; invalid
			// applications are still returned.
			for (GadgetApplication app : ans) {
				if (!app.isValid()) {
					logger.warn("syncApplicationsStateFromDB", "logger.envIsNotValid", app.getUniqueName(),
							app.getInvalidReason());
				}
			}

			return ans;
		}

		private GadgetApplication getGadgetApplicationFromString(String appStr) {
			// appStr has the form of a deployed folder name; a name that cannot be parsed gives a
			// GadgetRuntimeException.
			GadgetApplicationStrings appStrings = GadgetApplicationStrings.parse(appStr);
			if (appStrings == null) {
				// invalid string
				throw new GadgetRuntimeException("Application name " + appStr
						+ " is not a valid GadgetApplication unique id");
			}
			Gadget g = getGadget(appStrings.getGadgetUniqueId());
			return g.getGadgetApplicationMap().get(Environment.get(appStrings.getEnvironment()), appStrings.getVersion());
		}

		/**
		 * Returns the applications on the filesystem that no longer exist in the DB
		 */
		private Collection<String> getAppsToRemove(Collection<String> appsOnFilesystem) {

			// Starts from every folder name and removes each one whose gadget id, environment and
			// version form a key present in the DB; the names left over are returned for removal.
			Collection<String> ans = new HashSet<String>(appsOnFilesystem);

			List<GadgetApplication> allApplications = gadgetDAO.getAllApplications();
			HashSet<String> appsOnDB = new HashSet<String>();
			for (GadgetApplication app : allApplications) {
				String deployableKey = getDeployableKey(app);
				appsOnDB.add(deployableKey);
			}

			Iterator<String> iterator = ans.iterator();
			while (iterator.hasNext()) {
				String appNameAndHash = iterator.next();
				// parse cannot return null here, because getApplicationNamesOnFilesystem keeps
				// only names that parse.
				GadgetApplicationStrings parse = GadgetApplicationStrings.parse(appNameAndHash);
				Environment environment = Environment.get(parse.getEnvironment());
				String version = parse.getVersion();

				if (appsOnDB.contains(getDeployableKey(parse.getGadgetUniqueId(), environment, version))) {
					iterator.remove();
				}
			}
			return ans;
		}

		private Collection<String> getAppsToDeploy(Collection<String> appsOnFilesystem) {

			// Returns deployable keys, not folder names, because the deploy loop looks up
			// synchronization data by key.
			Collection<String> ans = new LinkedList<String>();

			List<GadgetApplication> allApplications = gadgetDAO.getAllApplications();
			for (GadgetApplication gadgetApplication : allApplications) {
				String deployableKey = getDeployableKey(gadgetApplication);

				// A folder is named key + "-" + SHA hash, so a new hash in the DB has no matching
				// folder and forces a redeploy, even though the folder with the old hash still
				// exists.
				if (!appsOnFilesystem.contains(deployableKey + "-" + gadgetApplication.getShaHash())) {
					ans.add(deployableKey);
				} else {
					// Even when the folder is current, a change in the persistent-property
					// timestamp since the cached copy was taken forces a redeploy.
					if (timestampHasChanged(gadgetApplication)) {
						ans.add(deployableKey);
					}
				}
			}
			return ans;
		}

		/**
		 * Returns true only when the gadget is cached and the cached application's timestamp
		 * differs from the DB copy. A gadget that is not cached gives false. An application
		 * missing from the cache is inserted from the DB copy and then compared with itself, which
		 * also gives false.
		 */
		private boolean timestampHasChanged(GadgetApplication appFromDB) {
			Gadget cachedGadget = deployedGadgetsCache.get(appFromDB.getGadget().getUniqueName());
			if (cachedGadget != null) {
				GadgetApplication cached = cachedGadget.getGadgetApplicationMap().get(appFromDB.getEnvironment(),
						appFromDB.getVersion());
				if (cached == null) {
					//gadget was cached, but application was not. force update;
					cachedGadget.updateGadgetApplication(appFromDB);
					cached = cachedGadget.getGadgetApplicationMap().get(appFromDB.getEnvironment(), appFromDB.getVersion());
				}
				return !appFromDB.getLastPersistentPropertyChange().equals(cached.getLastPersistentPropertyChange());
			}
			return false;
		}

		/**
		 * Keeps only the entries under the resources root whose names parse as an application id,
		 * so the temporary folders and other files there are ignored.
		 */
		private Collection<String> getApplicationNamesOnFilesystem() {
			File resourceRoot = GadgetUtils.getProps().getGadgetResourcesRoot();

			Collection<File> listFiles = new LinkedList<File>();
			for (File file : resourceRoot.listFiles()) {
				if (GadgetApplicationStrings.parse(file.getName()) != null) {
					listFiles.add(file);
				}
			}

			Collection<String> appsOnFS = GeneralUtil.map(listFiles, new MapRunnable<File, String>() {
				public String run(File obj) {
					return obj.getName();
				}
			});

			return appsOnFS;
		}

	}

	/**
	 * Builds the key from deployment metadata; it matches the key made from a persisted
	 * GadgetApplication with the same id, environment and version.
	 */
	protected String getDeployableKey(DeploymentData deploymentData) {
		String appId = deploymentData.getApplicationId();
		Environment environment = Environment.get(deploymentData.getEnvironment());
		String version = deploymentData.getVersion();

		return getDeployableKey(appId, environment, version);
	}

	@Override
	public String getDeployableKey(GadgetApplication app) {
		String appId = app.getGadget().getUniqueName();
		Environment environment = app.getEnvironment();
		String version = app.getVersion();

		return getDeployableKey(appId, environment, version);
	}

	/**
	 * The version is part of the key only when the environment supports multiple versions.
	 * Otherwise versions 1.0 and 2.0 of the same app and environment give the same key, and so
	 * share one set of synchronization data.
	 */
	@Override
	public String getDeployableKey(String appId, Environment environment, String version) {
		return GeneralUtil.getDeployableName(appId, environment, environment.isSupportMultipleVersion() ? version : null, false);
	}

	/**
	 * Runs the shared cluster sync in a REQUIRED transaction with updateDB false, so the deployers
	 * only lay out files from data already in the DB.
	 */
	@Override
	public List<GadgetApplication> syncApplicationsFromDBTransaction() {
		return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, clusterSyncApplicationTransaction);
	}

	private class ClusterSyncApplicationTransaction extends ApplicationTransaction {

		public List<GadgetApplication> run() {
			try {
				return syncApplicationsStateFromDB(false);
			} catch (IOException e) {
				throw new RuntimeException(e);
			} catch (InvalidDeployableException e) {
				throw new RuntimeException(e);
			}
		}

	}

	/**
	 * Deploys one uploaded file, which is either a single deployable or an archive of several
	 * .wlapp files, and owns that file: it is deleted when run ends.
	 */
	private class DeployApplicationTransaction extends ApplicationTransaction {

		private final File wlappFile;
		private final Status status;

		public DeployApplicationTransaction(File wlappFile, Status status) {
			super();
			this.wlappFile = wlappFile;
			this.status = status;
		}

		/**
		 * Each deployable is validated and written to the DB first. Then one sync with updateDB
		 * true unpacks whatever changed, and any invalid applications are reported as warnings on
		 * the status.
		 */
		public List<GadgetApplication> run() {

			logger.debug("run()", "logger.deployment.info.start.run");
			File deployTempDir = null;

			try {

				try {
					deployTempDir = unzipAndTestNonEmpty(wlappFile);
					// substring(1) gives "wlapp", since FileUtils.listFiles expects extensions
					// without the dot; false restricts the search to the top level of the folder.
					Collection<File> listFiles = FileUtils.listFiles(deployTempDir, new String[] { ".wlapp".substring(1) }, false);

					// Treated as a bundle only when every top-level entry is a .wlapp file. For
					// example a.wlapp and b.wlapp deploy separately, but a.wlapp plus a meta
					// folder give 1 out of 2 entries, and the outer file is then deployed as one.
					if (listFiles.size() == deployTempDir.listFiles().length) {
						// we have a list of zip files. We want to handle each of the zip files as a
						// separate deployable.

						for (File deployable : listFiles) {
							logger.debug("run()", "logger.deployment.info.start.app");
							handleDeployable(deployable);
							logger.debug("run()", "logger.deployment.info.end.app");
						}

					} else {
						logger.debug("run()", "logger.deployment.info.start.app");
						handleDeployable(wlappFile);
						logger.debug("run()", "logger.deployment.info.end.app");
					}

					List<GadgetApplication> result = syncApplicationsStateFromDB(true);
					logger.debug("run()", "logger.deployment.info.start.cleanfolders");
					// Cleans up deployable folders only after the sync, so the sync's folder
					// comparison runs before any cleanup.
					DeployableFolderCleanupTask.cleanFolders();
					logger.debug("run()", "logger.deployment.info.end.cleanfolders");

					for (GadgetApplication app : result) {
						if (!app.isValid()) {
							String message = logger.getFormatter().format("logger.envIsNotValid", app.getUniqueName(),
									app.getInvalidReason());
							status.add(Status.createStatus(Status.Severity.WARNING, "failed", message));
						}
					}

					return result;
				} catch (Throwable e) {
					// Every failure, including errors, is added to the caller's status, and the
					// status is thrown as a GadgetDeployException, which rolls back the enclosing
					// transaction.
					status.add(Status.createStatus(e));
					throw new GadgetDeployException(status);
				}

			} finally {
				// The unpacked folder is removed in the background, and the uploaded file is
				// deleted on success and on failure alike.
				deleteDeployTempDir(deployTempDir);

				if (wlappFile != null && wlappFile.exists()) {
					try {
						FileUtils.forceDelete(wlappFile);
					} catch (IOException e) {
						logger.warn("run", "logger.deleteTempDeploymentFailed", wlappFile);
					}
				}
				logger.debug("run()", "logger.deployment.info.end.run");
			}
		}

		private void deleteDeployTempDir(File deployTempDir) {
			if (deployTempDir != null) {
				FileUtilities.removeAsynchronously(deployTempDir);
			}
		}

		/**
		 * Unzip the file, check that contents were succefully unzipped and then deploy
		 * 
		 * @param deployable
		 * @throws InvalidDeployableException
		 * @throws IOException
		 */
		private void handleDeployable(File deployable) throws InvalidDeployableException, IOException {

			File deployTempDir = null;

			try {

				// The deployable is unpacked again here even when run already unpacked it; this
				// copy is used for validation only and is removed in the finally block.
				deployTempDir = unzipAndTestNonEmpty(deployable);
				DeploymentData deploymentData = validateDeployable(deployTempDir);

				// The version lock is checked before anything is written, so a locked application
				// leaves the synchronization data and the DB rows unchanged.
				checkVersionlock(deploymentData);

				// the application synch data is saved before the database update
				saveApplicationSynchronizationData(deploymentData, deployable);
				deployApplicationToDatabase(deploymentData);
			} finally {
				deleteDeployTempDir(deployTempDir);
			}
		}

		/**
		 * Creates or updates the gadget row first, because a new GadgetApplication needs its
		 * persisted gadget.
		 */
		private void deployApplicationToDatabase(DeploymentData deploymentData) throws IOException {
			Gadget gadget = createOrUpdatePersistedGadget(deploymentData);
			persistGadgetApplicationIfNeeded(gadget, deploymentData);
		}

		/**
		 * An existing gadget is merged with a gadget freshly built from the metadata. store is
		 * called only for a new gadget; for an update the change is recorded in the status and the
		 * gadget is returned after validation.
		 */
		private Gadget createOrUpdatePersistedGadget(DeploymentData deploymentData) throws IOException {

			Gadget gadget = gadgetDAO.getGadget(deploymentData.getApplicationId());
			boolean isGadgetUpdate = false;

			if (gadget == null) {
				gadget = createGadget(deploymentData);
			} else {
				gadget.updateGadget(createGadget(deploymentData));
				isGadgetUpdate = true;
			}

			gadget.validate();

			if (isGadgetUpdate) {
				status.add(Status.createStatus(Status.Severity.SUCCESS, "updated", "new Gadget updated"));
			} else {
				status.add(Status.createStatus(Status.Severity.SUCCESS, "deployed", "new Gadget deployed"));
				gadgetDAO.store(gadget);
			}
			return gadget;
		}

		/**
		 * Stores an application only when none exists yet for this id, environment and version; an
		 * existing row is left as it is here, and its files are refreshed by the later sync.
		 */
		private void persistGadgetApplicationIfNeeded(Gadget gadget, DeploymentData deploymentData) {

			String appId = deploymentData.getApplicationId();
			Environment environment = Environment.get(deploymentData.getEnvironment());
			String version = deploymentData.getVersion();

			GadgetApplication app = gadgetDAO.getGadgetApplication(appId, environment, version);

			if (app == null) {
				String serverVersion = RalsalorConfiguration.getInstance().getServerVersion();
				app = new GadgetApplication(gadget, environment, version, serverVersion, deploymentData);

				// An invalid new application aborts the whole deploy with its invalid reason,
				// before anything is stored.
				if (!app.isValid()) {
					throw new RuntimeException(app.getInvalidReason());
				}
				gadgetDAO.store(app);
			}

		}

		/**
		 * Unpacks into a new temporary folder. The caller owns the folder and must delete it,
		 * except when the archive turns out empty: then the folder is deleted here and an UNKNOWN
		 * code is thrown.
		 */
		private File unzipAndTestNonEmpty(File deployable) throws IOException, InvalidDeployableException {
			File deployTempDir = FileUtilities.createTemporaryDirectory("deployApplication");
			UnZipper.getInstance().unpack(deployable, deployTempDir);

			if (deployTempDir.listFiles().length == 0) {
				FileUtils.deleteQuietly(deployTempDir);
				throw new InvalidDeployableException(InvalidDeployableException.Code.UNKNOWN);
			}
			return deployTempDir;
		}

		/**
		 * Checks in order: the meta folder, meta/deployment.data, www for a non-native app whose
		 * environment supports web resources, the localhost warning, that any named security test
		 * exists, and last preview for any non-native app.
		 */
		private DeploymentData validateDeployable(File deployTempDir) throws InvalidDeployableException {
			// ensure meta folder exist
			File meta = new File(deployTempDir, "meta");
			if (!meta.exists())
				throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_META_FOLDER);

			// ensure deployment.data exist
			if (!new File(meta, "deployment.data").exists())
				throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_DEPLOYMENT_DATA_FILE);

			DeploymentData deploymentData = null;
			try {
				deploymentData = DeploymentData.get(new File(deployTempDir, "meta"));

				Environment environment = Environment.get(deploymentData.getEnvironment());

				//www folder should exist in non-native apps whose environment supports web resources
				if (!deploymentData.isNativeApp() && environment.isSupportWebResources())
					if (!new File(deployTempDir, "www").exists())
						throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_WWW_FOLDER);

				// Only logs a warning; it never rejects the deployable.
				validateLocalHostNotUsedInWeb(deploymentData);

				String securityTestRequired = deploymentData.getSecurityTest();

				// A security test is optional; when one is named, it must exist in the login
				// service's configuration, or a RuntimeException is thrown.
				if (securityTestRequired != null) {
					SecurityTestArray securityTest = Services.getLoginService().getSecurityTest(securityTestRequired);

					if (securityTest == null) {

						throw new RuntimeException("application descriptor uses a security test:" + securityTestRequired
								+ ". However, authentication config xml does not contain a security test element with that name.");
					}
				}

			} catch (IOException e) {
				// Only a failure to read the metadata is mapped to INVALID_DEPLOYMENT_DATA_FILE;
				// the other exceptions in this block propagate unchanged.
				throw new InvalidDeployableException(InvalidDeployableException.Code.INVALID_DEPLOYMENT_DATA_FILE, e);
			}

			//preview folder should exist in all web application
			if (!deploymentData.isNativeApp() && !new File(deployTempDir, "preview").exists()) {
				throw new InvalidDeployableException(InvalidDeployableException.Code.MISSING_PREVIEW_FOLDER);
			}

			return deploymentData;
		}

		/**
		 * If the public WL server hostname is "localhost" and the environment is {@link Environment#IGOOGLE} or
		 * {@link Environment#FACEBOOK}, log a warning to alert the user that some services might not work as expected.
		 * 
		 * @param deploymentData the deploy data for this application
		 */
		private void validateLocalHostNotUsedInWeb(DeploymentData deploymentData) {

			String WLserverDefined = GadgetUtils.getProps().getPublicRalsaLorHostname();

			if ("localhost".equals(WLserverDefined)) {
				Environment currentEnv = Environment.get(deploymentData.getEnvironment());
				if (currentEnv == Environment.IGOOGLE || currentEnv == Environment.FACEBOOK) {
					logger.warn("validateLocalHostNotUsedInWeb", "logger.usingLocalhost", currentEnv.toString());
				}
			}
		}

		private void checkVersionlock(DeploymentData data) {
			String applicationId = data.getApplicationId();
			Environment environment = Environment.get(data.getEnvironment());
			String version = data.getVersion();
			GadgetApplication gadgetApplication = GadgetUtils.getGadgetDAO().getGadgetApplication(applicationId, environment,
					version);
			// Boolean.TRUE.equals treats a null lock flag as unlocked. In MessageFormat, '' prints
			// a single quote, so the message reads 'myApp' around the id.
			if (gadgetApplication != null && Boolean.TRUE.equals(gadgetApplication.isVersionLocked())) {
				throw new GadgetDeployException(Status.createStatus(Status.Severity.ERROR, "", MessageFormat.format(
						"Application ''{0}'' with environment {1} is locked. (Use the Ralsalor Console to unlock the application.)",
						applicationId, environment)));
			}
		}

		/**
		 * Creates a gadget from the deploymentData
		 * 
		 * @param deploymentData
		 * @throws IOException
		 */
		private Gadget createGadget(DeploymentData deploymentData) throws IOException {
			// Every gadget built here is marked as displayed in the gallery and stamped with the
			// current time; the merge in createOrUpdatePersistedGadget applies these to existing
			// gadgets too.
			Gadget gadget = new Gadget(deploymentData);

			gadget.setDisplayedInGalleryIndication(true);

			gadget.setLastUpdateTime(new Date());
			return gadget;
		}

	}

	/**
	 * Undeploys one environment application. Callers must already hold the write lock and have a
	 * transaction open, as undeployApplication and the sync loop do.
	 */
	private class UndeployApplicationTransaction implements PrivilegedAction<Void> {

		private final GadgetApplication gadgetApplication;

		public UndeployApplicationTransaction(GadgetApplication gadgetApplication) {
			this.gadgetApplication = gadgetApplication;
		}

		/**
		 * The files are removed first, then the cache entry, then the synchronization data, so
		 * later syncs cannot redeploy the app, then the DB row.
		 */
		public Void run() {
			EnvironmentDeployer deployer = EnvironmentDeployerFactory.get().get(gadgetApplication.getEnvironment());
			deployer.undeploy(gadgetApplication);

			Gadget gadget = gadgetApplication.getGadget();
			// The application is removed from the cached gadget, which getDeployableKey and the
			// cache check below then rely on.
			deployedGadgetsCache.get(gadget.getUniqueName()).removeGadgetApplication(gadgetApplication.getEnvironment(),
					gadgetApplication.getVersion());
			ClusterSynchronizationDAO.get().deleteApplicationSynchronizationData(getDeployableKey(gadgetApplication));

			// delete the attached instance of the gadget application
			GadgetApplication attachedGadgetApp = gadgetDAO.getGadgetApplicationById(gadgetApplication.getId());

			// The row is loaded again by id so that the delete acts on the instance attached to
			// the current transaction.
			if (attachedGadgetApp != null) {
				gadgetDAO.deleteGadgetApplication(attachedGadgetApp);
			}
			// The DB decides the outcome: once the DB has no gadget, the cache entry goes too;
			// otherwise the gadget is cached again with the remaining applications.
			if (gadgetDAO.getGadget(gadget.getUniqueName()) == null) {
				// no more environments for this application - remove it entirely
				deployedGadgetsCache.remove(gadget.getUniqueName());
			} else {
				// there are more environments - cache the application anew with the removed environment (to reflect the
				// current situation in the DB)
				deployedGadgetsCache.put(gadget.getUniqueName(), gadget);
			}
			return null;
		}

	}

	/**
	 * Takes the write lock before the transaction starts; when called from deleteGadget, the lock
	 * is re-entered and the outer REQUIRED transaction is joined.
	 */
	public void undeployApplication(final GadgetApplication gadgetApplication) {
		try {
			getReadwritelock().writeLock().lock();
			RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new UndeployApplicationTransaction(gadgetApplication));
		} finally {
			getReadwritelock().writeLock().unlock();
		}
	}

	/**
	 * Stores the row first, then updates the cached gadget through getGadget, which loads and
	 * caches the gadget if it was not cached and throws if it is unknown.
	 */
	@Override
	public void storeGadgetApplication(GadgetApplication ga) {
		gadgetDAO.store(ga);
		getGadget(ga.getGadget().getUniqueName()).updateGadgetApplication(ga);
	}

	/**
	 * The action is matched case-insensitively against the mode names. Only a real change is
	 * stored and bumps the sync timestamp; an unchanged mode does nothing.
	 */
	public void setApplicationAuthenticityCheckRule(final GadgetApplication app, final String action) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			public Object run() {
				GadgetApplication attachedApp = gadgetDAO.getGadgetApplicationById(app.getId());
				GadgetApplication.AuthenticityMode currentState = attachedApp.getAuthenticityMode();
				try {
					// An action that names no mode throws IllegalArgumentException, which the
					// catch below logs and turns into a RuntimeException with a fixed message.
					GadgetApplication.AuthenticityMode newState = GadgetApplication.AuthenticityMode.valueOf(action.toUpperCase());
					if (!newState.equals(currentState)) {
						attachedApp.setAuthenticityMode(newState);
						storeGadgetApplication(attachedApp);
						ClusterSynchronizationDAO.get().updateAppSyncTimestamp(attachedApp.getUniqueName());
						logger.info("run", "logger.enforceAuthenticity", attachedApp, action);
					}
					return null;
				} catch (Exception e) {
					String error = "Fail to set authenticity mode to " + action + ".";
					logger.errorNoExternalization("run", error);
					throw new RuntimeException(error);
				}
			}
		});
	}

	/**
	 * Unlike the authenticity rule, this stores the application and bumps the sync timestamp even
	 * when the lock value does not change.
	 */
	public void setApplicationVersionLock(final GadgetApplication app, final boolean locked) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			public Object run() {
				GadgetApplication attachedApp = gadgetDAO.getGadgetApplicationById(app.getId());
				attachedApp.setVersionLock(locked);
				storeGadgetApplication(attachedApp);
				ClusterSynchronizationDAO.get().updateAppSyncTimestamp(attachedApp.getUniqueName());
				return null;
			}
		});
	}

	/**
	 * Save the application data required for cluster synchronization to the database
	 * 
	 * @param deploymentData
	 * @param deployable
	 * @throws IOException
	 */
	public void saveApplicationSynchronizationData(DeploymentData deploymentData, File deployable) throws IOException {
		// The hash is the decimal string of the metadata's properties hash; the sync compares it
		// with the failed-hash set.
		String deployableKey = getDeployableKey(deploymentData);
		String deployableHash = String.valueOf(deploymentData.getPropertiesHash());
		ApplicationSynchronizationData appSynchData = ClusterSynchronizationDAO.get().findApplicationSynchronizationData(
				deployableKey);
		// When the stored hash equals the new one, the stored bytes are kept and nothing is
		// written to the DB.
		if (appSynchData != null) {
			// there's an existing ApplicationSynchronization Data in the DB

			if (deployableHash.equals(appSynchData.getDeployableHash())) {
				// the data is up to date - don't do any DB store
				return;
			}
			// there is a need to update the data and perform the merge
			appSynchData.setDeployableHash(deployableHash);
			// The archive bytes are replaced in place under the same key; the sync reads these
			// bytes back to unpack the application.
			appSynchData.setDeployable(FileUtils.readFileToByteArray(deployable));
		} else {
			// With no existing record, a new one is built from the key, the hash and the
			// deployable file.
			appSynchData = new ApplicationSynchronizationData(deployableKey, deployableHash, deployable);
		}
		ClusterSynchronizationDAO.get().store(appSynchData);
	}

	public synchronized void touchLastPersistentPropertyChange(GadgetApplication app) {
		GadgetApplication persistentApp = gadgetDAO.getGadgetApplication(app.getGadget().getUniqueName(), app.getEnvironment(),
				app.getVersion());
		if (persistentApp == null) {
			throw new InconsistentStateException(MessageFormat.format(
					"Failed updating lastPersistentPropertyChange: application not found in database: {0}", getDeployableKey(app)),
					null);
		}
	}

}
