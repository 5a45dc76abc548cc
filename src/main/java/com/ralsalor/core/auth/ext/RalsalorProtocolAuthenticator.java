package com.ralsalor.core.auth.ext;

import com.ralsalor.server.auth.api.RalsaLorAuthenticator;

/**
 * An authenticator of the server's own protocol: it is told the name of its realm through the
 * "realmName" option.
 */
public interface RalsalorProtocolAuthenticator extends RalsaLorAuthenticator {
}
