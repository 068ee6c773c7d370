package io.v.nutz.service;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.QueryResult;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

/**
 * Listing and paging of plain SQL as rows of maps, over the dao of the service.
 */
public interface ViService<T> {
    Dao dao();

    List<NutMap> listMap(Sql sql);

    QueryResult listPageMap(Integer pageNumber, Integer pageSize, Sql sql);

    int updateIgnoreNull(Object obj);
}
