package com.ralsalor.gadgets.bean;

import com.ralsalor.common.type.Environment;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;

import java.security.PrivilegedAction;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

/**
 * Keeps the applications (gadgets) and their environments and versions. Each method joins the
 * thread's transaction, or runs in its own.
 */
public class GadgetDAO {

	@SuppressWarnings("unchecked")
	private static <T> List<T> list(final String queryName, final Object... parameters) {
		return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<List<T>>() {
			@Override
			public List<T> run() {
				Query query = RssBrokerUtils.getEntityManager().createNamedQuery(queryName);
				for (int i = 0; i < parameters.length; i++) {
					query.setParameter(i + 1, parameters[i]);
				}
				return query.getResultList();
			}
		});
	}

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

	private static void remove(final Object entity) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				EntityManager em = RssBrokerUtils.getEntityManager();
				em.remove(em.contains(entity) ? entity : em.merge(entity));
				return null;
			}
		});
	}

	public List<Gadget> getAllGadgets() {
		return list(Gadget.QUERY_GET_ALL);
	}

	/** @return the gadget, or null */
	public Gadget getGadget(String uniqueName) {
		return first(GadgetDAO.<Gadget>list(Gadget.QUERY_GET_BY_NAME, uniqueName));
	}

	/** Deletes the gadget, unless the deletion of its last application already did. */
	public void delete(Gadget gadget) {
		Gadget stored = getGadget(gadget.getUniqueName());
		if (stored != null) {
			remove(stored);
		}
	}

	public void store(Gadget gadget) {
		store(gadget, gadget.getId() == null);
	}

	/** @return the application of the environment and version, or null */
	public GadgetApplication getGadgetApplication(String gadgetUniqueName, Environment environment, String version) {
		return first(GadgetDAO.<GadgetApplication>list(GadgetApplication.QUERY_GET_BY_NAME_ENV_VERSION, gadgetUniqueName, environment, version));
	}

	public List<GadgetApplication> getAllApplications() {
		return list(GadgetApplication.QUERY_GET_ALL);
	}

	public void store(GadgetApplication application) {
		store(application, application.getId() == null);
	}

	/** @return the application, or null */
	public GadgetApplication getGadgetApplicationById(Long id) {
		return first(GadgetDAO.<GadgetApplication>list(GadgetApplication.QUERY_GET_BY_ID, id));
	}

	/** Deletes the application; a gadget left without applications is deleted too. */
	public void deleteGadgetApplication(final GadgetApplication application) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				String name = application.getGadget().getUniqueName();
				remove(application);
				if (list(GadgetApplication.QUERY_GET_BY_NAME, name).isEmpty()) {
					Gadget gadget = getGadget(name);
					if (gadget != null) {
						remove(gadget);
					}
				}
				return null;
			}
		});
	}
}
