package com.ralnoro.contentserver.springextensions.jcr;

import java.io.IOException;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Work done in a JCR session handed in by {@link JcrTemplate}.
 */
public interface JcrCallback<T> {
	/**
	 * The template logs the session out once this returns or throws.
	 */
	T doInJcr(Session session) throws IOException, RepositoryException;
}
