/*
 * Reads alert notification types from the SAS_ALERT_NOTIFICATION_TYPE table through a Spring
 * JdbcTemplate built from the injected data source. Each row becomes an AlertNotificationType
 * through one shared row mapper; one lookup fetches a type by its code and the other returns every
 * row.
 */
package com.ralnoro.svcs.notifications.dao;

import com.ralnoro.svcs.notifications.client.AlertNotificationType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

public class JdbcAlertNotificationTypeDao implements AlertNotificationTypeDAOInterface {
	
	private static final String GET_BY_ID = "select * from SAS_ALERT_NOTIFICATION_TYPE where ALERT_NOTIFICATION_TYPE_CD=?";
	private static final String GET_ALL = "select * from SAS_ALERT_NOTIFICATION_TYPE";
	private JdbcTemplate jdbcTemplate;
	
	@Autowired
	public JdbcAlertNotificationTypeDao(DataSource dataSource) {
		super();
		jdbcTemplate = new JdbcTemplate(dataSource);
	}
	
	@Override
	public AlertNotificationType getById(short id) {
		// queryForObject expects exactly one row, and Spring raises an exception when the code
		// matches none or several, so callers never get null here.
		return jdbcTemplate.queryForObject(GET_BY_ID, new TypeRowMapper(), new Object[]{id});
	}
	
	@Override
	public List<AlertNotificationType> getAll() {
		return jdbcTemplate.query(GET_ALL, new TypeRowMapper());
	}
	
	static class TypeRowMapper implements RowMapper<AlertNotificationType> {
		@Override
		public AlertNotificationType mapRow(ResultSet rs, int rowNum) throws SQLException {
			AlertNotificationType ant = new AlertNotificationType();
			ant.setId(rs.getShort("alert_notification_type_cd"));
			ant.setName(rs.getString("alert_notification_type_nm"));
			// A null name column becomes an empty string, so callers can use the name without
			// checking for null.
			if(null == ant.getName()) {
				ant.setName("");
			}
			
			return ant;
		}
	}
}
