package io.v.nutz.service.impl;

import io.v.nutz.service.ViService;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.QueryResult;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.lang.util.NutMap;

public class ViServiceImpl<T> implements ViService<T> {
    private final Dao dao;

    public ViServiceImpl(Dao dao) {
        this.dao = dao;
    }

    public Dao dao() {
        return dao;
    }

    public List<NutMap> listMap(Sql sql) {
        sql.setCallback(Sqls.callback.maps());
        dao.execute(sql);
        return sql.getList(NutMap.class);
    }

    /**
     * One page of the rows, with a pager that holds the count of all of them; a missing page
     * number or size takes the first page or the default size.
     */
    public QueryResult listPageMap(Integer pageNumber, Integer pageSize, Sql sql) {
        Pager pager = new Pager(pageNumber == null ? 1 : pageNumber, pageSize == null ? 0 : pageSize);
        pager.setRecordCount((int) Daos.queryCount(dao, sql));
        sql.setPager(pager);
        return new QueryResult(listMap(sql), pager);
    }

    public int updateIgnoreNull(Object obj) {
        return dao.updateIgnoreNull(obj);
    }
}
