/*
 * Parses the repository XML like Jackrabbit's own parser and, when the SecurityManager element has
 * a PrincipalProvider child, returns a SASSecurityManagerConfig carrying it and an optional
 * UserIdClass bean. The static create methods set the repository home variable, parse the file and
 * initialise the resulting RepositoryConfig. createSubParser keeps nested parsing on this class,
 * with the same variables and connection factory.
 */
package com.ralnoro.contentserver.core.config;

import java.io.File;
import java.util.Properties;

import org.apache.jackrabbit.core.config.BeanConfig;
import org.apache.jackrabbit.core.config.ConfigurationException;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.config.RepositoryConfigurationParser;
import org.apache.jackrabbit.core.config.SecurityManagerConfig;
import org.apache.jackrabbit.core.util.db.ConnectionFactory;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads the content server's repository configuration: besides the standard elements, the
 * <code>&lt;SecurityManager&gt;</code> element may hold a
 * <code>&lt;PrincipalProvider class="..."&gt;</code> with its parameters, which ends up in a
 * {@link SASSecurityManagerConfig}.
 */
public class SASRepositoryConfigurationParser extends RepositoryConfigurationParser {

    public static final String PRINCIPAL_PROVIDER_ELEMENT = "PrincipalProvider";

    public SASRepositoryConfigurationParser(Properties variables, ConnectionFactory connectionFactory) {
        super(variables, connectionFactory);
    }

    /**
     * Like RepositoryConfig.create(String, String), with this parser.
     */
    public static RepositoryConfig create(String file, String home) throws ConfigurationException {
        // The system properties are only defaults of a fresh Properties object, so the home
        // variable set in the next method lands in that object and leaves the system properties
        // unchanged.
        return create(file, home, new Properties(System.getProperties()));
    }

    /**
     * The same with the given variables (besides ${rep.home}).
     */
    public static RepositoryConfig create(String file, String home, Properties variables)
            throws ConfigurationException {
        variables.setProperty(RepositoryConfigurationParser.REPOSITORY_HOME_VARIABLE, home);
        SASRepositoryConfigurationParser parser =
            new SASRepositoryConfigurationParser(variables, new ConnectionFactory());
        // The file path is turned into a file URI so the XML parser can resolve it as a system id.
        RepositoryConfig config = parser.parseRepositoryConfig(new InputSource(new File(file).toURI().toString()));
        config.init();
        return config;
    }

    public SecurityManagerConfig parseSecurityManagerConfig(Element security) throws ConfigurationException {
        // A null result from the superclass means there is no security manager configuration to
        // extend, so null is passed on.
        SecurityManagerConfig smc = super.parseSecurityManagerConfig(security);
        if (smc == null) {
            return null;
        }
        Element smElement = getElement(security, SECURITY_MANAGER_ELEMENT, false);
        // Without a PrincipalProvider element the standard configuration is returned unchanged.
        if (getElement(smElement, PRINCIPAL_PROVIDER_ELEMENT, false) == null) {
            return smc;
        }
        PrincipalProviderConfig ppc =
            new PrincipalProviderConfig(parseBeanConfig(smElement, PRINCIPAL_PROVIDER_ELEMENT));
        BeanConfig uidcc = null;
        // UserIdClass is optional; when it is absent, the null bean config goes to the
        // constructor.
        if (getElement(smElement, "UserIdClass", false) != null) {
            uidcc = parseBeanConfig(smElement, "UserIdClass");
        }
        return new SASSecurityManagerConfig(smc, smc.getWorkspaceName(), smc.getWorkspaceAccessConfig(),
                                            smc.getUserManagerConfig(), uidcc, ppc);
    }

    protected RepositoryConfigurationParser createSubParser(Properties variables) {
        // The parent's variables become defaults under the given ones, so a key present in both
        // resolves to the given value.
        Properties props = new Properties(getVariables());
        props.putAll(variables);
        return new SASRepositoryConfigurationParser(props, connectionFactory);
    }
}
