/*
 * Stores and queries comments by handing named "Comments.*" mapped statements to the SQL session
 * supplied by SQLSessionDAOSupport. Each method builds a parameter (a Comment, an id or a map),
 * calls insert, delete, selectOne, selectList or update, and returns what the session returns.
 * Most object-scoped finders build their map with createBasicParameterMap, and each shorter
 * overload passes a null elementId to its longer twin. Text searches wrap the input in %
 * wildcards, upper-case it on DB2, and choose a vendor-specific statement through
 * getTextTemplateSuffix, while findMulti splits large id lists into chunks and runs one query per
 * chunk.
 */
package com.ralnoro.svcs.comments.dao;

import com.ralnoro.svcs.comments.client.Comment;
import com.ralnoro.svcs.comments.client.ObjectCommentData;
import com.ralnoro.svcs.data.dao.mybatis.SQLSessionDAOSupport;
import com.ralnoro.svcs.data.vendor.DatabaseVendor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SqlMapCommentDAO
	extends SQLSessionDAOSupport	
	implements CommentDAOInterface
{
	/**
	 * Largest number of ids handed to one Comments.findMulti query; findMulti issues one query per
	 * chunk of at most this size.
	 */
	private static final int IDENT_CHUNK = 1000;
	/**
	 * Map key for the lower date bound, shared by the four date-bounded queries so their mapped
	 * statements see the same name.
	 */
	private static final String COLUMN_FROMDATE = "fromDate";
	/**
	 * Map key for the wildcard pattern built by the three text searches.
	 */
	private static final String SEARCH = "search";
    

	@Override
	public String create(Comment comment)
	{
		// A missing creation time becomes the current time, so every inserted comment has a date.
		if (null == comment.getCreatedOn())
		{
			comment.setCreatedOn(new Date());
		}
		
		// A priority of 0 is treated as unset and becomes 2; update applies the same rule.
		if (0 == comment.getPriority())
		{
			comment.setPriority((short) 2);
		}
		
		// A fresh random UUID always replaces any uuid already on the comment, and the caller's
		// object is changed in place, so the value returned below is the one the insert stored.
		comment.setUuid(UUID.randomUUID().toString());

		getSqlSession().insert("Comments.create", comment);
		
		return comment.getUuid();
	}
	
	
	@Override
	public int delete(long commentId)
	{
		return getSqlSession().delete("Comments.deleteById", commentId);
	}	
	
	
	@Override
	public int delete(List delList)
	{
		return getSqlSession().delete("Comments.deleteMultiple", delList);
	}	
	
	
	@Override
	public int delete(long type, String id)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put("objType", type);
		parameters.put("objId", id);
	
		return getSqlSession().delete("Comments.deleteByObject", parameters);
	}	
	
	
	@Override
	public Comment getById(long comment)
	{
		// MyBatis selectOne returns null when no row matches and throws when more than one row is
		// returned.
		return (Comment) getSqlSession().selectOne("Comments.getById", comment);
	}	
	

	@Override
	public Comment getById(String uuid)
	{
		return (Comment) getSqlSession().selectOne("Comments.getByUuidId", uuid);
	}


	@Override
	public boolean exists(long comentId)
	{
		// The Integer is unboxed in the comparison, so the Comments.exists statement must yield a
		// number for this to return.
		Integer count = (Integer) getSqlSession().selectOne("Comments.exists", comentId);
		return (count > 0);
	}


	@Override
	public boolean exists(String uuid)
	{
		Integer count = (Integer) getSqlSession().selectOne("Comments.existsUuidId", uuid);
		return (count > 0);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> find(long type, String id)
	{
		// Passing a null elementId leaves the elementId key out of the parameter map entirely.
		return find(type, id, null);
	}	


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> find(long type, String id, String elementId)
	{
		return getSqlSession().selectList("Comments.find",
													 createBasicParameterMap(type, id, elementId));
	}


	/*
	 * For large numbers of ids this will query in IDENT_CHUNK size 
	 * chunks.
	 */
	@Override
	public List<Comment> findMulti(long type, List idList)
	{
		// Split into blocks of IDENT_CHUNK
		List<Comment> result = new ArrayList<Comment>();
		int start = 0;
		
		// The strict comparison keeps a final chunk for the tail; with 2500 ids the loop queries
		// 0-1000 and 1000-2000, stops at start 2000 because 2500 is not above 3000, and the tail
		// 2000-2500 is queried below, while exactly 1000 ids skip the loop.
		while (idList.size() > (start+IDENT_CHUNK))
		{
			// subList is a view backed by idList, so idList must not be structurally modified
			// while the chunks are read.
			List chunkList = idList.subList(start, start+IDENT_CHUNK);
			start += IDENT_CHUNK;
			List<Comment> l = nextChunk(type, chunkList);
			result.addAll(l);
		}
		
		// Get the last part.
		List lastList = idList.subList(start, idList.size());
		// Runs on every call, so an empty idList still issues one query, with an empty list.
		List<Comment> l = nextChunk(type, lastList);
		result.addAll(l);
		
		return result;
	}
	
	
	@SuppressWarnings("unchecked")
	private List<Comment> nextChunk(long type, List idList)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		
		// The mapped statement reads the type under objType and the id chunk under list.
		parameters.put("objType", type);
		parameters.put("list", idList);

		return getSqlSession().selectList("Comments.findMulti",
													 parameters);
	}
	
	
	private Map<String, Object> createBasicParameterMap(long type,
														String id,
														String elementId)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		
		// objType is always present, even when 0; objId and elementId are added only when
		// non-null, so a mapped statement can test for their presence.
		parameters.put("objType", type);
		if (null != id)
		{
			parameters.put("objId", id);
		}
		if (null != elementId)
		{
			parameters.put("elementId", elementId);
		}
		
		return parameters;
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findByAuthor(long type, String id)
	{
		return findByAuthor(type, id, null);
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findByAuthor(long type, String id, String elementId)
	{
		return getSqlSession().selectList("Comments.findByAuthor", 
				 						  createBasicParameterMap(type, id, elementId));
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithAuthor(long type, String id, String author)
	{
		return findWithAuthor(type, id, null, author);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithAuthor(long type, String id, String elementId, String author)
	{
		Map<String, Object> parameters = createBasicParameterMap(type, id, elementId);
		
		parameters.put("author", author);
		
		return getSqlSession().selectList("Comments.findWithAuthor", parameters);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithDates(long type, String id, Date from, Date to)
	{
		return findWithDates(type, id, null, from, to);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithDates(long type, String id, String elementId, Date from, Date to)
	{
		Map<String, Object> parameters = createBasicParameterMap(type, id, elementId);
		
		parameters.put("toDate", to);
		parameters.put(COLUMN_FROMDATE, from);
		
		return getSqlSession().selectList("Comments.findWithDates", parameters);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findAllSince(Date from)
	{
		// Add the fromDate to the object parameter map.  There isn't
		// an object to search for because we want all of them.
		Map<String, Object> parameters = createBasicParameterMap(0, "", "");
		// The zero type and empty strings are non-null, so objId and elementId are still placed in
		// the map; only fromDate narrows the search.
		parameters.put(COLUMN_FROMDATE, from);
		
		return getSqlSession().selectList("Comments.findAllWithDates", parameters);
	}
	
	
	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findRetiredSince(Date from)
	{
		// Add the fromDate to the object parameter map.  There isn't
		// an object to search for because we want all of them.
		Map<String, Object> parameters = createBasicParameterMap(0, "", "");
		// Same parameter shape as findAllSince, but run against the retired-comments statement.
		parameters.put(COLUMN_FROMDATE, from);
		
		return getSqlSession().selectList("Comments.findRetiredWithDates", parameters);
	}


	@SuppressWarnings("unchecked")
    @Override
	public List<Comment> findWithSubject(long type, String id, String text)
	{
		return findWithSubject(type, id, null, text);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithSubject(long type, String id, String elementId, String text)
	{
		// Null or empty search text returns a new empty list without touching the database.
		if ((null != text) && (! "".equals(text)))
		{
			Map<String, Object> parameters = createBasicParameterMap(type, id, elementId);
			
			// On DB2 the pattern is upper-cased, so "abc" becomes "%ABC%"; other vendors receive
			// "%abc%" unchanged.
			if (DatabaseVendor.DB2 == getDatabaseVendor())
			{
				parameters.put(SEARCH, "%"+text.toUpperCase()+"%");
			}
			else
			{
				parameters.put(SEARCH, "%"+text+"%");
			}
			
			// The suffix selects the statement variant, e.g. Oracle runs
			// "Comments.findWithSubjectOracle" and MySQL or HSQLDB run plain
			// "Comments.findWithSubject".
			return getSqlSession().selectList("Comments.findWithSubject"+getTextTemplateSuffix(),
											  parameters);
		}
		else
		{
			return new ArrayList<Comment>();
		}
	}


	@SuppressWarnings("unchecked")
    @Override
	public List<Comment> findWithText(long type, String id, String text)
	{
		return findWithText(type, id, null, text);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithText(long type, String id, String elementId, String text)
	{
		// Same empty-input rule and pattern building as findWithSubject, applied to the text
		// statement.
		if ((null != text) && (! "".equals(text)))
		{
			Map<String, Object> parameters = createBasicParameterMap(type, id, elementId);
			
			if (DatabaseVendor.DB2 == getDatabaseVendor())
			{
				parameters.put(SEARCH, "%"+text.toUpperCase()+"%");
			}
			else
			{
				parameters.put(SEARCH, "%"+text+"%");
			}
			
			return getSqlSession().selectList("Comments.findWithText"+getTextTemplateSuffix(),
											  parameters);
		}
		else
		{
			return new ArrayList<Comment>();
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithSubjectOrText(long type, String id, String text)
	{
		return findWithSubjectOrText(type, id, null, text);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithSubjectOrText(long type, String id, String elementId, String text)
	{
		if ((null != text) && (! "".equals(text)))
		{
			// Both the subject and the text are matched against the single search key built below.
			Map<String, Object> parameters = createBasicParameterMap(type, id, elementId);
			
			if (DatabaseVendor.DB2 == getDatabaseVendor())
			{
				parameters.put(SEARCH, "%"+text.toUpperCase()+"%");
			}
			else
			{
				parameters.put(SEARCH, "%"+text+"%");
			}			
			return getSqlSession().selectList("Comments.findWithSubjectOrText"+getTextTemplateSuffix(),
											  parameters);
		}
		else
		{
			return new ArrayList<Comment>();
		}
	}
	
	
	/**
	 * Maps the session's database vendor to a statement-name suffix; SAS and every vendor not
	 * listed share "TableServer", MySQL and HSQLDB share the empty suffix.
	 */
	private String getTextTemplateSuffix()
	{
		DatabaseVendor vendor = getDatabaseVendor();		
		
		String suffix = null;
		
		if (DatabaseVendor.SAS == vendor)
		{
			suffix = "TableServer";
		}
		else if (DatabaseVendor.MYSQL == vendor || DatabaseVendor.HSQLDB == vendor)
		{
			suffix = "";
		}
		else if (DatabaseVendor.ORACLE == vendor)
		{
			suffix = "Oracle";
		}
		else if (DatabaseVendor.DB2 == vendor)
		{
			suffix = "DB2";
		}
		else
		{
			suffix = "TableServer"; // default to TS.
		}
		
		return suffix;
	}


	@Override
	public void retire(long commentId)
	{
		// The retirement time is taken from this JVM's clock when the call is made, not from the
		// database.
		java.util.Date now = new java.util.Date();
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put("commentId", commentId);
		parameters.put("retired", now);
		
		getSqlSession().update("Comments.retire", parameters);
	}
	
	
	@Override
	public void retire(String uuid)
	{
		java.util.Date now = new java.util.Date();
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		
		// The uuid variant uses the commentUuid key and a separate statement, so the id and uuid
		// forms cannot share one mapped statement.
		parameters.put("commentUuid", uuid);
		parameters.put("retired", now);
		
		getSqlSession().update("Comments.retireUuid", parameters);
	}
	
	
	@Override
	public void removeText(long commentId)
	{
		// The id is passed bare rather than in a map, so the statement sees it as its single
		// parameter.
		getSqlSession().update("Comments.removeText", commentId);
	}


	@Override
	public void removeText(String uuid)
	{
		getSqlSession().update("Comments.removeTextUuid", uuid);
	}


	@Override
	public void update(Comment comment)
	{
		// Applies create's rule: priority 0 is stored as 2, and the caller's comment is changed in
		// place.
		if (0 == comment.getPriority())
		{
			comment.setPriority((short) 2);
		}
		getSqlSession().update("Comments.update", comment);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithParentId(long commentId)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		
		// The id is wrapped in a map under commentId, unlike removeText, which passes it bare.
		parameters.put("commentId", commentId);

		return getSqlSession().selectList("Comments.findWithParentId",
													 parameters);
	}


	@SuppressWarnings("unchecked")
	@Override
	public List<Comment> findWithParentId(String uuid)
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		
		parameters.put("commentUuid", uuid);

		return getSqlSession().selectList("Comments.findWithParentUuid",
													 parameters);
	}
	

	@Override
	public ObjectCommentData getObjectCommentData(long objType, String objId)
	{
		// Delegates with a null elementId, so the statistics cover the object as a whole.
		return getObjectCommentData(objType, objId, null);
	}


	@Override
	public ObjectCommentData getObjectCommentDataWithDates(long objType, String objId,
														   Date fromDate, Date toDate)
	{
		return getObjectCommentDataWithDates(objType, objId, null, fromDate, toDate);
	}
	
	
	@Override
	public ObjectCommentData getObjectCommentData(long objType, String objId, String elementId)
	{
		Map<String, Object> parameters = createBasicParameterMap(objType, objId, elementId);
		// Returns the single summary row mapped to ObjectCommentData; MyBatis gives null if the
		// statement yields no row.
		return (ObjectCommentData) getSqlSession().
									selectOne("Comments.getObjectCommentData", parameters);
	}


	@Override
	public ObjectCommentData getObjectCommentDataWithDates(long objType, String objId,
														   String elementId, Date fromDate, Date toDate)
	{
		Map<String, Object> parameters = createBasicParameterMap(objType, objId, elementId);
		// Uses the same fromDate and toDate keys as findWithDates, so both statements can share
		// date conditions.
		parameters.put(COLUMN_FROMDATE, fromDate);
		parameters.put("toDate", toDate);
	
		return (ObjectCommentData) getSqlSession().
								selectOne("Comments.getObjectCommentDataWithDates", parameters);
	}
}
