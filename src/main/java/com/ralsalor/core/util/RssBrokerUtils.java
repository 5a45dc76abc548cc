package com.ralsalor.core.util;

import com.ralsalor.core.auth.impl.AuthenticationServiceBean;
import com.ralsalor.server.auth.api.UserIdentity;

import java.security.PrivilegedAction;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

import org.springframework.beans.factory.BeanFactory;

/**
 * Access to the running server's Spring context, and to the EntityManager bound to the current
 * thread's transaction.
 */
public class RssBrokerUtils {

	private static final String ENTITY_MANAGER_FACTORY_BEAN = "entityManagerFactory";

	private static volatile BeanFactory beanFactory;

	private static final ThreadLocal<EntityManager> currentEntityManager = new ThreadLocal<EntityManager>();

	public static void setBeanFactory(BeanFactory factory) {
		beanFactory = factory;
	}

	public static BeanFactory getBeanFactory() {
		if (beanFactory == null) {
			throw new IllegalStateException("The server's context is not started");
		}
		return beanFactory;
	}

	/**
	 * @return the identity of the user realm of the resource the current request accesses, or null
	 */
	public static UserIdentity getUserRealmIdentity() {
		return ((AuthenticationServiceBean) getBeanFactory().getBean("ralsalorAuthenticationService")).getUserRealmIdentity();
	}

	/**
	 * @return the EntityManager of the transaction that runs on this thread
	 */
	public static EntityManager getEntityManager() {
		EntityManager entityManager = currentEntityManager.get();
		if (entityManager == null) {
			throw new IllegalStateException("No transaction is running on this thread");
		}
		return entityManager;
	}

	/**
	 * Runs the action in a transaction: REQUIRED joins the thread's transaction if there is one,
	 * REQUIRES_NEW always opens its own. A transaction opened here is committed when the action
	 * returns, unless setRollbackOnly marked it, and rolled back when it throws; the exception goes
	 * on to the caller.
	 */
	public static <T> T doInTransaction(TransactionPropagation propagation, PrivilegedAction<T> action) {
		EntityManager outer = currentEntityManager.get();
		if (outer != null && propagation == TransactionPropagation.REQUIRED) {
			return action.run();
		}
		EntityManagerFactory factory = (EntityManagerFactory) getBeanFactory().getBean(ENTITY_MANAGER_FACTORY_BEAN);
		EntityManager entityManager = factory.createEntityManager();
		currentEntityManager.set(entityManager);
		EntityTransaction transaction = entityManager.getTransaction();
		try {
			transaction.begin();
			T result = action.run();
			if (!transaction.getRollbackOnly()) {
				transaction.commit();
			}
			return result;
		} finally {
			if (transaction.isActive()) {
				transaction.rollback();
			}
			entityManager.close();
			if (outer != null) {
				currentEntityManager.set(outer);
			} else {
				currentEntityManager.remove();
			}
		}
	}

	/**
	 * Marks the thread's transaction to be rolled back, instead of committed, when it ends.
	 */
	public static void setRollbackOnly() {
		getEntityManager().getTransaction().setRollbackOnly();
	}

	/**
	 * Runs the named query with its positional parameters, in the thread's transaction or its own.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> findByNamedQuery(final String queryName, final Object... parameters) {
		return doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<List<T>>() {
			@Override
			public List<T> run() {
				Query query = getEntityManager().createNamedQuery(queryName);
				for (int i = 0; i < parameters.length; i++) {
					query.setParameter(i + 1, parameters[i]);
				}
				return query.getResultList();
			}
		});
	}

	/**
	 * Removes the entity (merged first when it is detached), in the thread's transaction or its own.
	 */
	public static void remove(final Object entity) {
		doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				EntityManager em = getEntityManager();
				em.remove(em.contains(entity) ? entity : em.merge(entity));
				return null;
			}
		});
	}
}
