package com.ralnoro.contentserver.core.config;

import java.lang.reflect.Constructor;

import org.apache.jackrabbit.core.config.BeanConfig;
import org.apache.jackrabbit.core.config.ConfigurationException;
import org.apache.jackrabbit.core.security.principal.PrincipalProvider;

/**
 * The <code>&lt;PrincipalProvider class="..."&gt;</code> element of the security manager
 * configuration: the provider class and its parameters. The provider is built with the
 * constructor that takes the given argument types.
 */
public class PrincipalProviderConfig extends BeanConfig {

    public PrincipalProviderConfig(BeanConfig config) {
        super(config);
    }

    public <T extends PrincipalProvider> T getPrincipalProvider(Class<T> type, Class<?>[] paramTypes,
                                                                Object... args)
            throws ConfigurationException {
        try {
            // Passing true runs the class's static initializers, using the class loader from this
            // configuration.
            Class<?> cls = Class.forName(getClassName(), true, getClassLoader());
            // The type is checked before any constructor runs, so a wrong class fails without
            // being instantiated.
            if (!type.isAssignableFrom(cls)) {
                throw new ConfigurationException("Configured class " + getClassName()
                        + " does not implement " + type.getName());
            }
            // Only a public constructor whose parameter types match paramTypes exactly is found.
            Constructor<?> constructor = cls.getConstructor(paramTypes);
            return type.cast(constructor.newInstance(args));
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException("Unable to create principal provider " + getClassName(), e);
        }
    }
}
