package com.ralnoro.security.jgss;

import com.gemstone.gemfire.cache.Region;

import java.net.URL;

import org.ietf.jgss.GSSCredential;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Gives code that Spring does not create (servlet filters, controllers) the GemFire regions of the
 * application context it is declared in: the local region of delegated credentials
 * ("gemfireLocalRegion") and the replicated region of callback URLs ("gemfireRegion").
 */
public class ApplicationContextProvider implements ApplicationContextAware {
	/**
	 * This is static, so the last context handed to any instance is the one used. The getters
	 * throw NullPointerException before Spring has called the setter.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	@SuppressWarnings("unchecked")
	public static Region<String, GSSCredential> getGemfireLocalRegion() {
		// The cast to the generic type is unchecked. The bean's key and value types are not
		// verified.
		return context.getBean("gemfireLocalRegion", Region.class);
	}

	@SuppressWarnings("unchecked")
	public static Region<String, URL> getGemfireRegion() {
		// The cast to the generic type is unchecked. The bean's key and value types are not
		// verified.
		return context.getBean("gemfireRegion", Region.class);
	}
}
