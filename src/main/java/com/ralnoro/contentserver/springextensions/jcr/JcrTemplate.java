package com.ralnoro.contentserver.springextensions.jcr;

import java.io.IOException;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Runs a {@link JcrCallback} in a session logged in to the repository with the configured
 * credentials and workspace, and logs the session out afterwards. JCR and I/O errors come back as
 * Spring's unchecked data access exceptions.
 */
public class JcrTemplate {
	private Repository repository;
	private Credentials credentials;
	private String workspaceName;

	public <T> T execute(JcrCallback<T> callback) {
		Session session = null;
		try {
			// Login is inside the try, so a failed login is also turned into a
			// DataAccessResourceFailureException. The session then stays null and finally skips
			// logout.
			session = repository.login(credentials, workspaceName);
			// Unchecked exceptions from the callback pass through unchanged, and the session is
			// still logged out.
			return callback.doInJcr(session);
		} catch (RepositoryException e) {
			throw new DataAccessResourceFailureException(e.getMessage(), e);
		} catch (IOException e) {
			throw new DataAccessResourceFailureException(e.getMessage(), e);
		} finally {
			if (session != null) {
				session.logout();
			}
		}
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	public void setWorkspaceName(String workspaceName) {
		this.workspaceName = workspaceName;
	}
}
