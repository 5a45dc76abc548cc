/*
 * Stores each device's SSO login context in SsoEntity rows, keyed by device id, device login
 * module and SSO login module, as Base64 text of its Java serialization. Each row has an expiry
 * that slides forward on use. getLoginContext first purges expired rows, then finds the key and
 * renews its expiry. saveOrUpdateLoginContext deletes the key before inserting, so saving replaces
 * a context rather than adding one. All three public methods go through doInTransaction with
 * REQUIRED, so they join a caller's transaction or open their own.
 */
package com.ralsalor.core.auth.impl;

import com.ralsalor.core.auth.entities.SsoEntity;
import com.ralsalor.core.util.RssBrokerUtils;
import com.ralsalor.core.util.TransactionPropagation;
import com.ralsalor.server.auth.api.UserIdentity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.PrivilegedAction;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.codec.binary.Base64;

/**
 * The SSO login contexts of devices, kept in SSO_LOGIN_CONTEXTS: each is found again from any
 * session of the same device until it expires (the expiry is renewed on every use).
 */
public class SsoDAO {

	/**
	 * Lifetime of a stored context, in minutes. newExpiry applies it on every save and every
	 * successful lookup.
	 */
	private long expirationMinutes = 30;

	public void setExpirationMinutes(long expirationMinutes) {
		this.expirationMinutes = expirationMinutes;
	}

	/**
	 * Now plus the lifetime: with the default of 30, the expiry falls 30 * 60000 = 1,800,000 ms
	 * after the current time.
	 */
	private Timestamp newExpiry() {
		return new Timestamp(System.currentTimeMillis() + expirationMinutes * 60000L);
	}

	/** @return the device's login context for the SSO login module, or null */
	public LoginContext getLoginContext(final UserIdentity deviceIdentity, final String ssoLoginModule) {
		return RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<LoginContext>() {
			@Override
			public LoginContext run() {
				EntityManager em = RssBrokerUtils.getEntityManager();
				// Purges expired rows of every device, not just this one, before the lookup, so an
				// expired context is never returned.
				em.createNamedQuery(SsoEntity.QUERY_DELETE_WHERE_EXPIRED)
						.setParameter(1, new Timestamp(System.currentTimeMillis())).executeUpdate();
				List<?> found = em.createNamedQuery(SsoEntity.QUERY_GET_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE)
						.setParameter(1, deviceIdentity.name).setParameter(2, deviceIdentity.loginModule)
						.setParameter(3, ssoLoginModule).getResultList();
				// Nothing is stored for this key, so no expiry is renewed and the caller gets
				// null.
				if (found.isEmpty()) {
					return null;
				}
				// Pushes the expiry of the found key forward, so a context stays alive as long as
				// it keeps being read.
				em.createNamedQuery(SsoEntity.QUERY_UPDATE_EXPIRES_FOR_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE)
						.setParameter(1, newExpiry()).setParameter(2, deviceIdentity.name)
						.setParameter(3, deviceIdentity.loginModule).setParameter(4, ssoLoginModule).executeUpdate();
				// Reads only the first row, then turns its text back into a LoginContext with
				// deserialize.
				return (LoginContext) deserialize(((SsoEntity) found.get(0)).getLoginContext());
			}
		});
	}

	public void saveOrUpdateLoginContext(final UserIdentity deviceIdentity, final LoginContext loginContext) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				// Removing the row under the same key first keeps at most one row for it from this
				// path.
				deleteLoginContext(deviceIdentity, loginContext.getLoginModuleName());
				SsoEntity entity = new SsoEntity();
				entity.setDeviceId(deviceIdentity.name);
				entity.setDeviceLoginModule(deviceIdentity.loginModule);
				// The SSO module part of the key comes from the context itself, so getLoginContext
				// must be given that same name to find it again.
				entity.setSsoLoginModule(loginContext.getLoginModuleName());
				entity.setLoginContext(serialize(loginContext));
				entity.setExpires(newExpiry());
				RssBrokerUtils.getEntityManager().persist(entity);
				return null;
			}
		});
	}

	public void deleteLoginContext(final UserIdentity deviceIdentity, final String ssoLoginModule) {
		RssBrokerUtils.doInTransaction(TransactionPropagation.REQUIRED, new PrivilegedAction<Object>() {
			@Override
			public Object run() {
				return RssBrokerUtils.getEntityManager()
						.createNamedQuery(SsoEntity.QUERY_DELETE_BY_DEVICE_ID_AND_DEVICE_LOGIN_MODULE_AND_SSO_LOGIN_MODULE)
						.setParameter(1, deviceIdentity.name).setParameter(2, deviceIdentity.loginModule)
						.setParameter(3, ssoLoginModule).executeUpdate();
			}
		});
	}

	/**
	 * Encodes with Java serialization and then Base64, giving text for the entity's string field.
	 * An IOException is rethrown unchecked, which makes doInTransaction roll back a transaction it
	 * opened.
	 */
	private static String serialize(Object object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the object stream's buffered data before the bytes are taken;
			// without it the Base64 text could be cut short.
			out.close();
			return Base64.encodeBase64String(bytes.toByteArray());
		} catch (IOException e) {
			throw new RuntimeException("Cannot store the login context: " + e, e);
		}
	}

	/**
	 * Reverses serialize. Any failure, including a missing class, becomes a RuntimeException.
	 */
	private static Object deserialize(String text) {
		try {
			return new ObjectInputStream(new ByteArrayInputStream(Base64.decodeBase64(text))).readObject();
		} catch (Exception e) {
			throw new RuntimeException("Cannot read the stored login context: " + e, e);
		}
	}
}
