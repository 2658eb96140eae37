/*
 * Builds alert notifications for users and stores, reads, deletes and flags them through MyBatis
 * statements in the AlertNotifications namespace. The create that takes a context and a recipient
 * finds the recipient's preferred locale and fills a new AlertNotification with localized text,
 * target directive and parameters. It then hands the object to the single-object create, which
 * sets defaults and runs the insert. A value wrapped in dollar signs is treated as a label key and
 * resolved through the labeled entity service. Queries pass a plain id or user, or a map with
 * recipient and type keys.
 */
package com.ralnoro.svcs.notifications.dao;

import com.ralnoro.framework.commons.util.LocaleUtil;
import com.ralnoro.svcs.data.dao.mybatis.SQLSessionDAOSupport;
import com.ralnoro.svcs.data.vendor.DatabaseVendor;
import com.ralnoro.svcs.labeledentity.client.LabeledEntityEvaluationService;
import com.ralnoro.svcs.labeledentity.client.LabeledEntityNotFoundException;
import com.ralnoro.svcs.notifications.client.AlertNotification;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.notifications.i18n.RB;
import com.ralnoro.svcs.webapp.resolvers.PreferenceResolver;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SqlMapAlertNotificationDAO extends SQLSessionDAOSupport implements AlertNotificationDAOInterface {
	private static final String RB_KEY = "AlertNotificationDAO.";
	public static final String KEYGEN_NAME = "sasapp/alertnotification";
	private LabeledEntityEvaluationService labeledEntityEvaluationService;
	private PreferenceResolver preferenceResolver;
	private Logger logger = Logger.getLogger(getClass());
	
	@Autowired
	public void setLabeledEntityEvaluationService(LabeledEntityEvaluationService les){
		this.labeledEntityEvaluationService = les ;
	}	

	@Autowired
	public void setPreferenceResolver(final PreferenceResolver pref) {
		this.preferenceResolver = pref;
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#create(com.ralnoro.svcs.notifications.client.NotificationContext, com.ralnoro.svcs.notifications.client.NotificationRecipient)
	 */
	@Override
	public long create(NotificationContext context, NotificationRecipient recipient) {
		AlertNotification an = new AlertNotification();
		an.setRecipient(recipient.getUserid());
		// The locale comes from the recipient's stored preference, so every localized value below
		// is resolved in that locale.
		Locale locale = LocaleUtil.getLocaleFromString(this.preferenceResolver.getPreference(recipient.getUserid(), 
				                                  "Locale.DefaultLocale"));
		
		an.setType(context.getNotificationType());
		an.setDeliveryType(recipient.getDeliveryType());		
		an.setEventName(getLocalizedValue(context.getEventName(), locale));
		String text = getLocalizedValue(recipient.getTargetDesc(), locale);
		// The display text falls back in this order: the recipient's target description, then the
		// context's target description, then the bundle's unspecified text followed by the raw
		// event name in parentheses. At each step an empty string or the literal text null counts
		// as missing.
		if(null == text || "".equals(text) || "null".equals(text)) {
			text = getLocalizedValue(context.getTargetDesc(), locale);
		}		
		if(null == text || "".equals(text) || "null".equals(text)) {			
			text =  RB.getString(RB_KEY+"unspecified.txt", locale)+" ("+context.getEventName()+")";
		}		
		an.setName(text);
		an.setDescription(text);
		an.setSourceAlertId(recipient.getSourceAlertId());
		an.setTargetUrl(recipient.getTargetUrl());
		String dir = getLocalizedValue(context.getTargetDirective(), locale);
		String parms = getLocalizedHttpParameters(context.getTargetParms(), locale);
		String recipientDir = getLocalizedValue(recipient.getTargetDirective(), locale);
		// A non-empty recipient directive replaces the context's, and the parameters are then
		// taken from the recipient as well, so the directive and its parameters always come from
		// the same source.
		if(null != recipientDir && !recipientDir.equals("")) {
			dir = recipientDir;
			parms = getLocalizedHttpParameters(recipient.getTargetParms(), locale);
		} 
		an.setTargetDirective(dir);
		an.setTargetParms(parms);
		return create(an);
	}
	
	/**
	 * Only a value that both starts and ends with a dollar sign is looked up. For example,
	 * "$greeting$" resolves the key greeting in the given locale, while any other value, including
	 * null or empty, is returned unchanged. A label that cannot be found is logged and yields
	 * null.
	 */
	private String getLocalizedValue(String id, Locale locale){
		if (id != null && id.length() > 0 && (id.startsWith("$") && id.endsWith("$")))  {
			String label = null;
			try {
				String key =  id.substring(1, id.length()-1);
				label = labeledEntityEvaluationService.getLabel(key,locale);
			}
			catch (LabeledEntityNotFoundException ex){
				logger.error("LabeledEntity not found" + ex);
			}
			return label;
		}
		return id;
	}
	
	/**
	 * Splits the string on ampersands, splits each pair on equals signs, localizes every piece and
	 * rejoins them, so "page=$home$&mode=view" becomes "page=" plus the label for home plus
	 * "&mode=view". StringTokenizer skips empty pieces, so "a==b" comes back as "a=b".
	 */
	private String getLocalizedHttpParameters(String param, Locale locale){
		if (param != null && param.length() > 0)  {
			StringBuffer http = new StringBuffer();
			int c1 =0, c2 = 0;			
			StringTokenizer tok = new  StringTokenizer(param, "&");
			int count = tok.countTokens();
			while(tok.hasMoreTokens()) {
				String val = tok.nextToken();
				StringTokenizer tok1 = new  StringTokenizer(val, "=");
				while(tok1.hasMoreTokens()) {
					String val1 = tok1.nextToken();
					if (c1 > 0)
						http.append("=");
					http.append(getLocalizedValue(val1, locale));
					c1++;
				}
				c1=0;
				c2++;
				// c2 counts the pairs written so far; an ampersand follows every pair except the
				// last, judged against the token count taken before the loop.
				if (c2 != count)
					http.append("&");
			}
			return http.toString();
		}
		return param;
	}


	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#create(com.ralnoro.svcs.notifications.client.AlertNotification)
	 */
	@Override
	public long create(AlertNotification notice) {
		if(null == notice.getCreatedOn()) {
			notice.setCreatedOn(new Date());
		}
		
		String name = notice.getName(); 
		if(null == name || "".equals(name) || "null".equals(name)) {
			// The same unspecified-name rule as the other create applies here, but the bundle text
			// is read without a locale.
			notice.setName(RB.getString(RB_KEY+"unspecified.txt") + 
					" (" + notice.getEventName() + ")");
		}
		
		getSqlSession().insert("AlertNotifications.create", notice);
		// The returned id is whatever the notice holds once the insert statement has run.
		return notice.getId();
	}


	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#delete(long)
	 */
	@Override
	public int delete(long id) {
		return getSqlSession().delete("AlertNotifications.deleteById", id);
	}
	
	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#deleteByUser(java.lang.String)
	 */
	@Override
	public int deleteByUser(String userid) {
		return getSqlSession().delete("AlertNotifications.deleteByUser", userid);
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#deleteByUserAndType(java.lang.String, short)
	 */
	@Override
	public int deleteByUserAndType(String userid, short postToInbox) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("recipient", userid);
		map.put("type", new Short(postToInbox));
		return getSqlSession().delete("AlertNotifications.deleteByUserAndType", map);
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#findByUser(java.lang.String)
	 */
	@Override
	public List<AlertNotification> findByUser(String userid) {
		return getSqlSession().selectList("AlertNotifications.findByUser", userid);
	}
	

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#findByUserAndType(java.lang.String, short)
	 */
	@Override
	public List<AlertNotification> findByUserAndType(String userid, short postToInbox) {
		// A null user returns null at once, not an empty list, and the database is never queried.
		if(null == userid)
			return null;
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("recipient", userid);
		map.put("type", new Short(postToInbox));
		return getSqlSession().selectList("AlertNotifications.findByUserAndType", map);
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#exists(long)
	 */
	@Override
	public boolean exists(long id) {
		Integer count = (Integer) getSqlSession().selectOne("AlertNotifications.exists", id);
		return count.intValue() > 0;
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#getById(long)
	 */
	@Override
	public AlertNotification getById(long id) {
		// Unlike the holds lookup, a missing notification is an error here, and the
		// RuntimeException names the id.
		AlertNotification an = (AlertNotification) getSqlSession().selectOne("AlertNotifications.getById", id);
		if(null == an)
			throw new RuntimeException("Unable to find an alert notification with identifier '" + id + "'.");
		
		return an;
	}
	
	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#setAsRead(long)
	 */
	@Override
	public void setAsRead(long id) {
		setReadFlag(id, 1);
	}
	
	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface#setAsUnread(long)
	 */
	@Override
	public void setAsUnread(long id) {
		setReadFlag(id, 0);
	}
	
	private void setReadFlag(long id, int flag) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("id", id);
		params.put("flag", flag);
		
		String statement = "AlertNotifications.setReadFlagBoolean";
		// PostgreSQL gets the statement variant named for a boolean column, and every other vendor
		// gets the plain setReadFlag statement; both receive the id and the flag value of 1 or 0.
		if(DatabaseVendor.POSTGRES != getDatabaseVendor()) {
			statement = "AlertNotifications.setReadFlag";
		}
		
		getSqlSession().update(statement, params);
	}
}
