package io.v.nutz;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.util.Daos;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;
import org.nutz.mvc.NutConfig;
import org.nutz.mvc.Setup;

/**
 * Creates at start the tables that are missing: those of the entity classes, and those of
 * schema.sql, which only the SQL of the module names.
 */
public class MainSetup implements Setup {

    public void init(NutConfig nc) {
        Dao dao = nc.getIoc().get(Dao.class);
        Daos.createTablesInPackage(dao, "io.v.nutz", false);
        for (String ddl : Files.read("schema.sql").split(";")) {
            if (Strings.isNotBlank(ddl)) dao.execute(Sqls.create(ddl));
        }
    }

    public void destroy(NutConfig nc) {
    }
}
