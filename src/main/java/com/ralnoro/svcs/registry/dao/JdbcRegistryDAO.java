/*
 * Stores registered services in SAS_SERVICE and their keywords in SAS_SERVICE_KEYWORD through
 * Spring JDBC templates on the inherited data source. Reads map each row with the shared
 * ServiceRowMapper, then fill in keywords with further queries per service. Filtered lookups build
 * a where clause from whichever ServiceParameters fields are set. register updates a row found by
 * name and application name or inserts one with vendor-specific flag types, then writes the
 * keyword rows; unregister deletes by name and application name.
 */
package com.ralnoro.svcs.registry.dao;

import com.ralnoro.svcs.data.dao.jdbc.SqlInsert;
import com.ralnoro.svcs.data.vendor.DatabaseVendor;
import com.ralnoro.svcs.data.vendor.DatabaseVendorUtils;
import com.ralnoro.svcs.registry.client.RegisteredService;
import com.ralnoro.svcs.registry.client.ServiceParameters;
import com.ralnoro.svcs.registry.client.ServiceType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.util.StringUtils;

public class JdbcRegistryDAO extends NamedParameterJdbcDaoSupport implements RegistryDAOInterface {

	private static final Logger logger = Logger.getLogger(JdbcRegistryDAO.class);
	private static final ServiceRowMapper rowMapper = new ServiceRowMapper();
	/**
	 * The Java literal is a single backslash: register joins dependency names with it and
	 * ServiceRowMapper splits on it, so a name containing a backslash does not survive the round
	 * trip.
	 */
	private static final String DEPENDENCIES_DELIM = "\\";
	
	@Override
	public List<RegisteredService> getAll() {
		
		// The logged time covers only the main select, not the keyword queries that follow.
		long start = System.currentTimeMillis();
		List<RegisteredService> services = getJdbcTemplate().query("select * from SAS_SERVICE", rowMapper);
		long end = System.currentTimeMillis();
		logger.debug("Took " + (end-start) + " milliseconds to get all services");
		// Each service costs one keyword count query plus, when that count is non-zero, one
		// keyword select.
		for(RegisteredService rs : services){
			addKeywordsToService(rs);
		}
		return services;
	}

	@Override
	public RegisteredService getService(ServiceParameters parameters) {
		
		// No ORDER BY is used, so when several rows match, which comes first is up to the
		// database; no match gives null rather than an exception.
		List<RegisteredService> matches = getServices(parameters);
		if(matches.size() > 1){
			logger.warn("More than one service found in db with criteria " + parameters.toString());
		}
		if(matches.size() > 0){
			return matches.get(0);
		}
		return null;
	}
	
	private List<RegisteredService> getServices(ServiceParameters parameters){
		
		// Each set criterion adds one where fragment and its named parameter; with nothing set,
		// every service is selected.
		String query = "select * from SAS_SERVICE";
		List<String> wheres = new ArrayList<String>();
		MapSqlParameterSource params = new MapSqlParameterSource();
		if(null != parameters.getServiceType()){
			wheres.add("SERVICE_TYPE = :service_type");
			params.addValue("service_type", parameters.getServiceType().toString());
		}
		// Versions compare as one number, 100*major + 10*minor + micro, where negative (unset)
		// parts add nothing. Major 2, minor 1, micro unset gives 210: with EXACT precision only
		// 2.1.0 rows match, otherwise any row encoding to 210 or more, such as 2.1.3 (213) or
		// 3.0.0 (300). A total of 0 adds no version filter.
		int version = 0;
		if(parameters.getMajorVersion() > -1){
			version += (100 * parameters.getMajorVersion());
		}
		if(parameters.getMinorVersion() > -1){
			version += (10 * parameters.getMinorVersion());
		}
		if(parameters.getMicroVersion() > -1){
			version += parameters.getMicroVersion();
		}
		if(version > 0){
			wheres.add("100*MAJOR_VERSION_NO+10*MINOR_VERSION_NO+MICRO_VERSION_NO " + (ServiceParameters.VersionPrecision.EXACT.equals(parameters.getVersionPrecision()) ? "=" : ">=") + " :version");
			params.addValue("version", version);
		}
		if(null != parameters.getInterface()){
			wheres.add("SERVICE_INTERFACE = :interface");
			params.addValue("interface", parameters.getInterface());
		}
		if(null != parameters.getName()){
			wheres.add("SERVICE_NM = :name");
			params.addValue("name", parameters.getName());
		}
		// A service matches if it has any one of the given keywords, not all of them.
		if(null != parameters.getKeywords() && parameters.getKeywords().size() > 0){
			wheres.add("SERVICE_ID in (select distinct SERVICE_ID from " +
					   "SAS_SERVICE_KEYWORD where KEYWORD in (:keywords))");
			params.addValue("keywords", parameters.getKeywords());
			params.addValue("keyword_count", parameters.getKeywords().size());
		}
		if(wheres.size() > 0){
			query += " where " + StringUtils.collectionToDelimitedString(wheres, " and ");
		}
		List<RegisteredService> matches = getNamedParameterJdbcTemplate().query(query, params, rowMapper);
		for(RegisteredService rs : matches){
			addKeywordsToService(rs);
		}
		return matches;
	}

	@Override
	public List<RegisteredService> getServices(String keyword) {

		ServiceParameters sp = new ServiceParameters();
		sp.addKeyword(keyword);
		return getServices(sp);
	}

	@Override
	public List<RegisteredService> getSoapServices() {
		
		ServiceParameters sp = new ServiceParameters();
		sp.setServiceType(ServiceType.SOAP);
		return getServices(sp);
	}

	/**
	 * This DAO keeps no cache, so there is nothing to reload; every read goes to the database.
	 */
	@Override
	public void reload() {
	}

	@Override
	public void register(RegisteredService service) {
		
		String name = service.getName();
		// Without an id, the row is looked up by name and application name; one match supplies the
		// id so the update branch runs, and two or more abort with a RuntimeException before
		// anything is written.
		if(null == service.getId()){
			List<Long> ids = getJdbcTemplate().queryForList("select SERVICE_ID from SAS_SERVICE where " +
							 "SERVICE_NM = ? and APPLICATION_NM = ?", Long.class, name, service.getApplicationName());
			if(ids.size() > 1){
				String message = "More than one service exists with the name '" + name + "' and parent name '" + service.getApplicationName() + "'";
				logger.error(message);
				throw new RuntimeException(message);
			}
			if(ids.size() > 0){
				service.setId(String.valueOf(ids.get(0)));
			}			
		}
		// Stays empty when there are no dependencies; ServiceRowMapper skips an empty column, so
		// the service reads back with none.
		String dependencies = "";
		if(null != service.getDependencies() && service.getDependencies().size() > 0){
			dependencies = StringUtils.collectionToDelimitedString(service.getDependencies(), DEPENDENCIES_DELIM);
		}
		if(null != service.getId()){
			// The update is keyed on name and application name, not on the id, so those two fields
			// must identify the row.
			getJdbcTemplate().update("update SAS_SERVICE set SERVICE_URL = ?, SERVICE_NAMESPACE = ?, " +
					 "SERVICE_INTERFACE = ?, SERVICE_TYPE = ?, SECURED_FLG = ?, GENERATED_FLG = ?, " +
					 "MAJOR_VERSION_NO = ?, MINOR_VERSION_NO = ?, MICRO_VERSION_NO = ?, DEPENDENCIES = ? where " +
					 "SERVICE_NM = ? and APPLICATION_NM = ?", 
					 service.getUrl(), 
					 service.getServiceNamespace(), 
					 service.getServiceInterface(),
					 service.getServiceType().toString(), 
					 service.isSecured(), 
					 service.isGenerated(),
					 service.getMajorVersion(), 
					 service.getMinorVersion(), 
					 service.getMicroVersion(),
					 dependencies,
					 name,
					 service.getApplicationName());

			// Old keyword rows are removed so the insert below replaces the whole set; a service
			// with no keywords ends up with none stored.
			getJdbcTemplate().update("delete from SAS_SERVICE_KEYWORD where SERVICE_ID = ?", service.getId());
		}
		else{
			SqlInsert insert = null;
			String idStr = null;
			DatabaseVendor dbVendor = null;
			try{
				// If the vendor cannot be determined the error is only logged and dbVendor stays
				// null, which takes the non-Teradata branch.
				dbVendor = DatabaseVendorUtils.getVendor(getDataSource());
			}
			catch(SQLException e){
				logger.error(e);
			}
			if(DatabaseVendor.TERADATA == dbVendor){
				// For Teradata the two flag columns are bound as TINYINT rather than BOOLEAN;
				// column list and order otherwise match the other branch.
				insert = new SqlInsert(getDataSource(), 
					 		   "insert into SAS_SERVICE (APPLICATION_NM, SERVICE_NM, SERVICE_URL, " +
					 		   "SERVICE_NAMESPACE, SERVICE_INTERFACE, SERVICE_TYPE, SECURED_FLG, " +
					 		   "GENERATED_FLG, MAJOR_VERSION_NO, MINOR_VERSION_NO, MICRO_VERSION_NO, DEPENDENCIES) " +
					 		   "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					 		   "SERVICE_ID", true,
					 		   new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, 
					 		   Types.VARCHAR, Types.TINYINT, Types.TINYINT, Types.INTEGER, Types.INTEGER, 
					 		   Types.INTEGER, Types.VARCHAR});

				idStr = insert.insert(new Object[]{service.getApplicationName(), 
				 		 		   	  name, 
				 		 		   	  service.getUrl(),
				 		 		   	  service.getServiceNamespace(), 
				 		 		   	  service.getServiceInterface(),
				 		 		      service.getServiceType().toString(), 
				 		 		      service.isSecured() ? 1 : 0, // Teradata stores the flags as numbers
				 		 		      service.isGenerated() ? 1 : 0,
				 		 		      service.getMajorVersion(), 
				 		 		      service.getMinorVersion(), 
				 		 		      service.getMicroVersion(),
				 		 		      dependencies});
			}
			else{
				// All other vendors, and an unknown one, bind the flags as BOOLEAN and pass the
				// Java booleans directly.
				insert = new SqlInsert(getDataSource(), 
			 		   		   "insert into SAS_SERVICE (APPLICATION_NM, SERVICE_NM, SERVICE_URL, " +
			 		   		   "SERVICE_NAMESPACE, SERVICE_INTERFACE, SERVICE_TYPE, SECURED_FLG, " +
			 		   		   "GENERATED_FLG, MAJOR_VERSION_NO, MINOR_VERSION_NO, MICRO_VERSION_NO, DEPENDENCIES) " +
			 		   		   "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
			 		   		   "SERVICE_ID", true,
			 		   		   new int[]{Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, 
			 		   		   Types.VARCHAR, Types.BOOLEAN, Types.BOOLEAN, Types.INTEGER, Types.INTEGER, 
			 		   		   Types.INTEGER, Types.VARCHAR});

				idStr = insert.insert(new Object[]{service.getApplicationName(), 
			 		 		   	  name, 
			 		 		   	  service.getUrl(),
			 		 		   	  service.getServiceNamespace(), 
			 		 		   	  service.getServiceInterface(),
			 		 		      service.getServiceType().toString(), 
			 		 		      service.isSecured(), 
			 		 		      service.isGenerated(), 
			 		 		      service.getMajorVersion(), 
			 		 		      service.getMinorVersion(), 
			 		 		      service.getMicroVersion(),
			 		 		      dependencies});
			}

			
			// The string returned by the insert becomes the id that the keyword rows below are
			// written with.
			service.setId(idStr);
		}
		// Keywords go in as one batch, each converted with toString and paired with the id found
		// or generated above.
		if(null != service.getKeywords() && service.getKeywords().size() > 0){
			MapSqlParameterSource[] keywords = new MapSqlParameterSource[service.getKeywords().size()];
			int index = 0;
			for(Object keyword : service.getKeywords()){
				keywords[index++] = new MapSqlParameterSource("keyword", keyword.toString())
						.addValue("service_id", service.getId());
			}
			getNamedParameterJdbcTemplate().batchUpdate("insert into SAS_SERVICE_KEYWORD (SERVICE_ID, " +
														"KEYWORD) values (:service_id, :keyword)", 
														keywords);
		}
	}

	@Override
	public void unregister(RegisteredService service) {

		String name = service.getName();
		
		// Exactly one row must match name and application name; zero or several raise
		// IllegalArgumentException and nothing is deleted.
		int count = getJdbcTemplate().queryForInt("select count(SERVICE_NM) from SAS_SERVICE where " +
				 "SERVICE_NM = ? and APPLICATION_NM = ?", 
				 name, service.getApplicationName());	
		
		if(count < 1){
			throw new IllegalArgumentException("Unable to find matching service '" + service.getName() + 
						    			   "' with parent name '" + service.getApplicationName() + "'.");
		}
		else if(count > 1){
			throw new IllegalArgumentException("Found more than one service for '" + service.getName() + 
					    			       "' with parent name '" + service.getApplicationName() + "'.");	
		}

		
		// Only on Teradata are keyword rows deleted here, through a subquery that must run while
		// the service row still exists; a failure in the vendor lookup or this delete is logged
		// and the service delete still goes ahead.
		try{
			DatabaseVendor dbVendor = DatabaseVendorUtils.getVendor(getDataSource());

			if(DatabaseVendor.TERADATA == dbVendor){
				getJdbcTemplate().update("delete from SAS_SERVICE_KEYWORD where SERVICE_ID = " +
						                 "(select SERVICE_ID from SAS_SERVICE where SERVICE_NM = ? and APPLICATION_NM = ?)",
						                 name, service.getApplicationName());
			}
		}
		catch(Exception e){
			logger.error(e);
		}
		getJdbcTemplate().update("delete from SAS_SERVICE where SERVICE_NM = ? and APPLICATION_NM = ?", 
				 				 name, 
				 				 service.getApplicationName());
	}

	/**
	 * Appends to the keywords the service already holds without clearing them first.
	 */
	private void addKeywordsToService(RegisteredService service){
		
		List<String> keywords = getKeywordsForService(service.getId());
		for(String keyword : keywords){
			service.addKeyword(keyword);
		}
	}
	
	private List<String> getKeywordsForService(String id){
		
		List<String> keywords = new ArrayList<String>();
		
		// The id must be a numeric string or parseLong throws NumberFormatException; ids from
		// ServiceRowMapper always are. Zero or negative ids return an empty list without querying.
		long longId = Long.parseLong(id);
		if(longId <= 0){
			return keywords;
		}
		
		// A zero count skips the select, at the price of a second query when keywords exist.
		int keywordCount = count("SERVICE_ID", "SAS_SERVICE_KEYWORD", id);
		if(keywordCount > 0){
			keywords = getJdbcTemplate().query("select * from SAS_SERVICE_KEYWORD where SERVICE_ID = ?", 
												   			new KeywordRowMapper(), 
												   			id);
		}
		return keywords;
	}

	/**
	 * Only id is bound; column and table are pasted into the SQL text, so callers pass fixed
	 * names.
	 */
	private int count(String column, String table, Object id){
		
		return getJdbcTemplate().queryForInt("select count(" + column + ") from " +
				 table + " where " + column + " = ?", id);
	}

	private static class ServiceRowMapper implements RowMapper<RegisteredService>{

		@Override
		public RegisteredService mapRow(ResultSet rs, int rowNum) throws SQLException {
			
			RegisteredService service = new RegisteredService();
			long id = rs.getLong("SERVICE_ID");
			String name = rs.getString("SERVICE_NM");
			service.setId(String.valueOf(id));
			service.setName(name);
			String type = rs.getString("SERVICE_TYPE");
			// Any type value matching none of the names case-insensitively, null included, falls
			// back to JAVA; for example 'rest' maps to REST.
			ServiceType serviceType = ServiceType.JAVA;
			if(ServiceType.SOAP.toString().equalsIgnoreCase(type)){
				serviceType = ServiceType.SOAP;
			}
			else if(ServiceType.REST.toString().equalsIgnoreCase(type)){
				serviceType = ServiceType.REST;
			}
			else if(ServiceType.XML.toString().equalsIgnoreCase(type)){
				serviceType = ServiceType.XML;
			}
			else if(ServiceType.JSON.toString().equalsIgnoreCase(type)){
				serviceType = ServiceType.JSON;
			}
			String url = rs.getString("SERVICE_URL");
			// strip default http/https ports from the URL
			if (url.contains(":80")) {
				url = url.replace(":80/", "/");
			}
			else if (url.contains(":443")) {
				url = url.replace(":443/", "/");
			}
			service.setUrl(url);
			service.setApplicationName(rs.getString("APPLICATION_NM"));
			service.setServiceInterface(rs.getString("SERVICE_INTERFACE"));
			service.setServiceNamespace(rs.getString("SERVICE_NAMESPACE"));
			service.setServiceType(serviceType);
			// getBoolean reads both BOOLEAN columns and the 1 or 0 TINYINT values written on
			// Teradata, since JDBC maps numeric 1 to true and 0 to false.
			service.setSecured(rs.getBoolean("SECURED_FLG"));
			service.setGenerated(rs.getBoolean("GENERATED_FLG"));
			service.setMajorVersion(rs.getInt("MAJOR_VERSION_NO"));
			service.setMinorVersion(rs.getInt("MINOR_VERSION_NO"));
			service.setMicroVersion(rs.getInt("MICRO_VERSION_NO"));
			service.setOptionsEnabled(rs.getBoolean("OPTIONS_ENABLED_FLG"));
			
			String dependencies = rs.getString("DEPENDENCIES");
			if(null != dependencies && dependencies.length() > 0){
				// Spring's tokenizer trims each token and drops empty ones, so 'a\b' yields a and
				// b.
				for(String dependent : StringUtils.tokenizeToStringArray(dependencies, DEPENDENCIES_DELIM)) {			
					service.addDependent(dependent);
				}
			}
			return service;
		}
		
	}
	
	private static class KeywordRowMapper implements RowMapper<String>{
	
		@Override
		public String mapRow(ResultSet rs, int rowNum) throws SQLException {
		
			return rs.getString("KEYWORD");
		}
	
	}
}
