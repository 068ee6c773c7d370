package io.v.nutz.activity.services;

import io.v.nutz.service.impl.ViServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * Reads the user scopes of activity groups (table activity_user_scope).
 */
@IocBean(args = "refer:dao")
public class ActivityBasicScopeService extends ViServiceImpl<Object> {
    public ActivityBasicScopeService(Dao dao) {
        super(dao);
    }
}
