/*
 * Adds the Bouncy Castle provider to the JVM's Security list at most once through a single shared
 * enum instance.
 */
package de.norrivia.zkl.commons;

import java.security.Security;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public enum  BCRegistrar
{
    INSTANCE;

    private final AtomicBoolean isProviderRegistered = new AtomicBoolean(false);

    private static final Object LOCK = new Object();

    public void registerBCProvider()
    {
        synchronized (LOCK)
        {
            // Only the first call flips the flag from false to true, so later calls skip
            // addProvider.
            if (isProviderRegistered.compareAndSet(false, true))
            {
                Security.addProvider(new BouncyCastleProvider());
            }
        }
    }
}
