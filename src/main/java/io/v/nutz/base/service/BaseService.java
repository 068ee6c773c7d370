/*
 * Gives other beans the shared dao and ViServiceImpl's listing and paging of SQL as map rows.
 */
package io.v.nutz.base.service;

import io.v.nutz.service.impl.ViServiceImpl;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = "refer:dao")
public class BaseService extends ViServiceImpl<Object> {
    public BaseService(Dao dao) {
        super(dao);
    }
}
