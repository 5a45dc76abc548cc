package com.ralsalor.core.clustering;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.gadgets.bean.ApplicationSynchronizationData;

import java.security.PrivilegedAction;

/**
 * The applications' archives kept in the database, by deployable key, from which every server
 * unpacks them into its resources folder.
 */
public class ClusterSynchronizationDAO {

	private static final ClusterSynchronizationDAO instance = new ClusterSynchronizationDAO();

	public static ClusterSynchronizationDAO get() {
		return instance;
	}

	/** @return the archive kept for the key, or null */
	public ApplicationSynchronizationData findApplicationSynchronizationData(final String deployableKey) {
		return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<ApplicationSynchronizationData>() {
			@Override
			public ApplicationSynchronizationData run() {
				return RssBrokerUtils.getEntityManager().find(ApplicationSynchronizationData.class, deployableKey);
			}
		});
	}

	public void store(final ApplicationSynchronizationData data) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				data.setLastChange(System.currentTimeMillis());
				return RssBrokerUtils.getEntityManager().merge(data);
			}
		});
	}

	public void deleteApplicationSynchronizationData(final String deployableKey) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				ApplicationSynchronizationData data = RssBrokerUtils.getEntityManager().find(ApplicationSynchronizationData.class, deployableKey);
				if (data != null) {
					RssBrokerUtils.getEntityManager().remove(data);
				}
				return null;
			}
		});
	}

	/** @return the hash of the archive kept for the key, or null */
	public String findApplicationHashByKey(String deployableKey) {
		ApplicationSynchronizationData data = findApplicationSynchronizationData(deployableKey);
		return data == null ? null : data.getDeployableHash();
	}

	/** @return when the archive kept for the key, or its application's settings, last changed; null when none is kept */
	public Long findApplicationLastChangeTimestampByKey(String deployableKey) {
		ApplicationSynchronizationData data = findApplicationSynchronizationData(deployableKey);
		return data == null ? null : data.getLastChange();
	}

	/** Marks the application's settings as changed, so every server takes them again. */
	public void updateAppSyncTimestamp(final String deployableKey) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				ApplicationSynchronizationData data = RssBrokerUtils.getEntityManager().find(ApplicationSynchronizationData.class, deployableKey);
				if (data != null) {
					data.setLastChange(System.currentTimeMillis());
				}
				return null;
			}
		});
	}
}
