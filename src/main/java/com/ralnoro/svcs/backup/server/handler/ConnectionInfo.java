package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.svcs.backup.common.definitions.BackupException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ConnectionInfo {
	private static String CONNECXT_URL_REGEX = "(.+)://(.+)" + Pattern.quote("@@") + "(.+)" + Pattern.quote(":") + "([0-9]{1,5}+)" + Pattern.quote("::")+ "(.+)";
	private static Pattern connectURLPattern = Pattern.compile(CONNECXT_URL_REGEX);
    private static final String EXCLUDE_FILTER_TOKEN = "excludes=";
    private static final String INCLUDE_FILTER_TOKEN = "&includes=";

	private Matcher urlMatcher;
    private String includes;
    private String excludes;

    ConnectionInfo(String url)  throws BackupException {
		// The suffix starts at the last "?excludes=" or, failing that, at the last "?&includes=".
		int questionMarkIndex = url.lastIndexOf("?" + EXCLUDE_FILTER_TOKEN);
		if (questionMarkIndex == -1) {
			questionMarkIndex = url.lastIndexOf("?" + INCLUDE_FILTER_TOKEN);
		}
		String urlStringWithoutFilter = url;

		if (questionMarkIndex != -1) {
			urlStringWithoutFilter = url.substring(0, questionMarkIndex);
			// Filters are cut off before matching; they start only at a "?" followed by a filter
			// token, so any other "?" inside the password stays part of it.
			setFilters(url.substring(questionMarkIndex + 1));
		}

		urlMatcher = connectURLPattern.matcher(urlStringWithoutFilter);

		if ( !urlMatcher.matches() ) {
			// the connection string carries the password, so it is not part of the message
			throw new IllegalArgumentException(
					"Unable to parse connection string");
		}

	}

    private void setFilters(String urlFilterString) {
    	if (urlFilterString != null && ! urlFilterString.isEmpty()) {
    		int excludeFilterBeginIndex = urlFilterString.indexOf(EXCLUDE_FILTER_TOKEN);
    		int includeFilterBeginIndex = urlFilterString.indexOf(INCLUDE_FILTER_TOKEN);

    		if (excludeFilterBeginIndex != -1) {
    			// For excludes=x&includes=y, excludes becomes x and includes becomes y; if
    			// includes comes first or is absent, excludes runs to the end.
    			if (includeFilterBeginIndex > excludeFilterBeginIndex) {
    				excludes = urlFilterString.substring(
    						excludeFilterBeginIndex + EXCLUDE_FILTER_TOKEN.length(),
        					includeFilterBeginIndex);
    			} else {
    				excludes = urlFilterString.substring(
    						excludeFilterBeginIndex + EXCLUDE_FILTER_TOKEN.length());
    			}
    		}
    		if (includeFilterBeginIndex != -1) {
    			includes =  urlFilterString.substring(includeFilterBeginIndex + INCLUDE_FILTER_TOKEN.length());
    		}
    	}
	}

	/**
	 * Joins host, port and name with no separator, e.g. h5432a; user and password play no part.
	 */
	String getUniqueIdentity() {
		return getHost() + getPort() + getName();
	}

	String getUserName() {
		return urlMatcher.group(2);
	}

	String getPassword() {
		return urlMatcher.group(5);
	}

	String getHost() {
		return urlMatcher.group(3);
    }

    String getPort() {
		return urlMatcher.group(4);
    }

    String getName() {
		return urlMatcher.group(1);
    }

    String getIncludes() {
    	return includes;
    }

    String getExcludes() {
    	return excludes;
    }
}
