/*
 * CAS 2.0 validation filter in which the validator and the proxy receptor share one proxy-granting
 * ticket storage. initInternal reads the receptor URL, lets the superclass initialize, which takes
 * its validator from getTicketValidator, and then starts a timer that purges the storage.
 * preFilter answers receptor requests from that storage and passes every other request on to
 * validation. destroy cancels the timer.
 */
package com.ralnoro.contentserver.j2ee.filters.jasig;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.Protocol;
import org.jasig.cas.client.configuration.ConfigurationKeys;
import org.jasig.cas.client.proxy.CleanUpTimerTask;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.AbstractTicketValidationFilter;
import org.jasig.cas.client.validation.Cas20ServiceTicketValidator;
import org.jasig.cas.client.validation.TicketValidator;

/**
 * CAS 2.0 ticket validation filter that also receives proxy-granting tickets at the
 * <code>proxyReceptorUrl</code>. Unlike the Jasig filter of the same name, the ticket validator
 * may be supplied by a subclass.
 */
public class Cas20ProxyReceivingTicketValidationFilter extends AbstractTicketValidationFilter {

    /**
     * Delay before the first cleanup and period between cleanups, in milliseconds (one minute).
     */
    private static final int CLEAN_UP_MILLIS = 60000;

    private String proxyReceptorUrl;

    private ProxyGrantingTicketStorage proxyGrantingTicketStorage = new ProxyGrantingTicketStorageImpl();

    private Timer timer;

    public Cas20ProxyReceivingTicketValidationFilter() {
        super(Protocol.CAS2);
    }

    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        proxyReceptorUrl = getString(ConfigurationKeys.PROXY_RECEPTOR_URL);
        super.initInternal(filterConfig);
        // A daemon timer, so it does not keep the JVM running.
        timer = new Timer(true);
        TimerTask cleanUp = new CleanUpTimerTask(proxyGrantingTicketStorage);
        // First runs after 60 s, then every 60 s.
        timer.schedule(cleanUp, CLEAN_UP_MILLIS, CLEAN_UP_MILLIS);
    }

    /**
     * A CAS 2.0 service ticket validator for the configured server, handing proxy-granting tickets
     * to this filter's storage.
     */
    protected TicketValidator getTicketValidator(final FilterConfig filterConfig) {
        Cas20ServiceTicketValidator validator =
            new Cas20ServiceTicketValidator(getString(ConfigurationKeys.CAS_SERVER_URL_PREFIX));
        validator.setProxyCallbackUrl(getString(ConfigurationKeys.PROXY_CALLBACK_URL));
        // The same object the receptor writes to, so a ticket received at the receptor is found
        // during validation.
        validator.setProxyGrantingTicketStorage(proxyGrantingTicketStorage);
        return validator;
    }

    public void destroy() {
        super.destroy();
        // Null when initInternal never ran.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Answers a request to the proxy receptor URL and lets every other request go on to the
     * ticket validation.
     */
    protected boolean preFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
            final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        // Matched as a suffix of the request URI: a receptor URL "/proxyCallback" matches
        // "/app/proxyCallback". When no receptor URL is set, every request goes to validation.
        if (CommonUtils.isEmpty(proxyReceptorUrl) || !request.getRequestURI().endsWith(proxyReceptorUrl)) {
            return true;
        }
        CommonUtils.readAndRespondToProxyReceptorRequest(request, response, proxyGrantingTicketStorage);
        // Returning false ends processing here, so the receptor request is not validated.
        return false;
    }

    /**
     * Must be called before init, because the validator and the cleanup task take hold of the
     * storage object at that point.
     */
    public final void setProxyGrantingTicketStorage(final ProxyGrantingTicketStorage storage) {
        this.proxyGrantingTicketStorage = storage;
    }
}
