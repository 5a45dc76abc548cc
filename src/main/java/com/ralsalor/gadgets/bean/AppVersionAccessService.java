package com.ralsalor.gadgets.bean;

import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;

import java.security.PrivilegedAction;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * The access rules (remote disable) of the applications' versions.
 */
public class AppVersionAccessService {

	/** @return the rule of the application's environment and version, or null */
	public AppVersionAccessData getAppVersionAccessData(final GadgetApplication application) {
		return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<AppVersionAccessData>() {
			@Override
			public AppVersionAccessData run() {
				List<?> found = RssBrokerUtils.getEntityManager().createNamedQuery(AppVersionAccessData.QUERY_GET_BY_NAME_ENV_VERSION)
						.setParameter(1, application.getGadget().getUniqueName()).setParameter(2, application.getEnvironment())
						.setParameter(3, application.getVersion()).getResultList();
				return found.isEmpty() ? null : (AppVersionAccessData) found.get(0);
			}
		});
	}

	public void deleteAppVersionAccessData(final AppVersionAccessData rule) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				EntityManager em = RssBrokerUtils.getEntityManager();
				em.remove(em.contains(rule) ? rule : em.merge(rule));
				return null;
			}
		});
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
