/*
 * Maps the table sys_role, whose rows tie a role code to the system named in system_name.
 */
package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;

/**
 * A role of one system (module) of the platform.
 */
@Table("sys_role")
@Data
public class Sys_role {
    @Column
    @Name
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String id;

    @Column
    private String code;

    /**
     * The widths declared here and on id size the columns when MainSetup creates a missing table.
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String system_name;
}
