package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;

import java.security.PrivilegedAction;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Keeps the applications (gadgets) and their environments and versions. Each method joins the
 * thread's transaction, or runs in its own.
 */
public class GadgetDAO {

	private static <T> T first(List<T> found) {
		return found.isEmpty() ? null : found.get(0);
	}

	private static void store(final Object entity, final boolean isNew) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				EntityManager em = RssBrokerUtils.getEntityManager();
				if (isNew) {
					em.persist(entity);
				} else {
					em.merge(entity);
				}
				return null;
			}
		});
	}

	public List<Gadget> getAllGadgets() {
		return RssBrokerUtils.findByNamedQuery(Gadget.QUERY_GET_ALL);
	}

	/** @return the gadget, or null */
	public Gadget getGadget(String uniqueName) {
		return first(RssBrokerUtils.<Gadget>findByNamedQuery(Gadget.QUERY_GET_BY_NAME, uniqueName));
	}

	/** Deletes the gadget, unless the deletion of its last application already did. */
	public void delete(Gadget gadget) {
		Gadget stored = getGadget(gadget.getUniqueName());
		if (stored != null) {
			RssBrokerUtils.remove(stored);
		}
	}

	public void store(Gadget gadget) {
		store(gadget, gadget.getId() == null);
	}

	/** @return the application of the environment and version, or null */
	public GadgetApplication getGadgetApplication(String gadgetUniqueName, Environment environment, String version) {
		return first(RssBrokerUtils.<GadgetApplication>findByNamedQuery(GadgetApplication.QUERY_GET_BY_NAME_ENV_VERSION, gadgetUniqueName, environment, version));
	}

	public List<GadgetApplication> getAllApplications() {
		return RssBrokerUtils.findByNamedQuery(GadgetApplication.QUERY_GET_ALL);
	}

	public void store(GadgetApplication application) {
		store(application, application.getId() == null);
	}

	/** @return the application, or null */
	public GadgetApplication getGadgetApplicationById(Long id) {
		return first(RssBrokerUtils.<GadgetApplication>findByNamedQuery(GadgetApplication.QUERY_GET_BY_ID, id));
	}

	/** Deletes the application; a gadget left without applications is deleted too. */
	public void deleteGadgetApplication(final GadgetApplication application) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				String name = application.getGadget().getUniqueName();
				RssBrokerUtils.remove(application);
				if (RssBrokerUtils.findByNamedQuery(GadgetApplication.QUERY_GET_BY_NAME, name).isEmpty()) {
					Gadget gadget = getGadget(name);
					if (gadget != null) {
						RssBrokerUtils.remove(gadget);
					}
				}
				return null;
			}
		});
	}
}
