package com.ralnoro.contentserver.j2ee.filters.jasig;

import javax.servlet.FilterConfig;

import org.jasig.cas.client.validation.TicketValidator;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Implementation of {@link Cas20ProxyReceivingTicketValidationFilter}
 * which requires that the ticket validator instance be initialized in a Spring application context.
 * If it isn't, a bean cannot be found and an exception is thrown.
 */
public class InternalCas20ProxyReceivingTicketValidationFilter extends Cas20ProxyReceivingTicketValidationFilter {

    @Override
    protected final TicketValidator getTicketValidator(final FilterConfig filterConfig) {
        
        // Fails with an exception when no web application context is registered for the servlet
        // context, and getBean throws when no bean named "ticketValidator" exists; nothing falls
        // back to building a validator.
        return (TicketValidator) WebApplicationContextUtils.getWebApplicationContext(filterConfig.getServletContext()).getBean("ticketValidator");
    }
}
