package io.v.nutz.sys.models;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;

/**
 * A user of the platform, with the unit and union that the user belongs to.
 */
@Table("user")
@Data
public class User {
    @Column
    @Name
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String id;

    @Column
    private String username;

    @Column
    private String loginname;

    @Column
    private String unitid;

    @Column
    private String unitname;

    @Column
    private String mobile;

    @Column
    private String unionid;

    @Column
    private String unionname;
}
