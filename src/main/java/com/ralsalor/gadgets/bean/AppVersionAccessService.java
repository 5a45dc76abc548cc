package com.ralsalor.gadgets.bean;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;

import java.security.PrivilegedAction;
import java.util.List;


/**
 * The access rules (remote disable) of the applications' versions.
 */
public class AppVersionAccessService {

	/** @return the rule of the application's environment and version, or null */
	public AppVersionAccessData getAppVersionAccessData(GadgetApplication application) {
		List<AppVersionAccessData> found = RssBrokerUtils.findByNamedQuery(AppVersionAccessData.QUERY_GET_BY_NAME_ENV_VERSION,
				application.getGadget().getUniqueName(), application.getEnvironment(), application.getVersion());
		return found.isEmpty() ? null : found.get(0);
	}

	public void deleteAppVersionAccessData(AppVersionAccessData rule) {
		RssBrokerUtils.remove(rule);
	}

	/** Stores a new rule, or the changes of one already stored. */
	public void storeAppVersionAccessData(final AppVersionAccessData rule) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				return RssBrokerUtils.getEntityManager().merge(rule);
			}
		});
	}
}
