package com.ralnoro.svcs.comments.client;

import com.ralnoro.svcs.commons.ObjectIdentity;

import java.util.Date;
import java.util.List;

/**
 * Administration of the comments across objects: searches over all objects and removal of all
 * the comments of an object.
 */
public interface CommentAdminServiceInterface {
    List findAllSince(Date from);

    List findRetiredSince(Date from);

    void delete(ObjectIdentity identity);

    void delete(long type, String id);
}
