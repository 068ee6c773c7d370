/*
 * Nutz Dao entity for a table holding one notification: its title, content, target group, module,
 * roles and send channels, plus time strings and a hold flag. Lombok generates getters, setters,
 * equals and hashCode, and the chained setters return the object so calls can be strung together.
 */
package io.v.nutz.msgNotify.models;

import java.util.List;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

import lombok.Data;
import lombok.experimental.Accessors;

@Table
@Data
@Accessors(chain = true)
public class MsgNotify {
    /**
     * The primary key is filled before insert by evaluating the uuid() expression, so callers
     * leave it null when creating a row.
     */
    @Column
    @Name
    @Comment("id")
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("发送标题")
    @ColDefine(type = ColType.VARCHAR, width = 30)
    private String title;

    @Column
    @Comment("发送对象")
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String activityGroupId;

    @Column
    @Comment("发送所属模块")
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String module;

    @Column
    @Comment("发送所属教代会")
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String teacherMeetingId;

    @Column
    @Comment("发送对象")
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String type;

    /**
     * Both lists are stored as MySQL JSON columns rather than as separate rows.
     */
    @Column
    @Comment("发送角色")
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<String> roleIds;

    @Column
    @Comment("发送方式")
    @ColDefine(type = ColType.MYSQL_JSON)
    private List<String> sendTypes;

    @Column
    @Comment("发送内容")
    @ColDefine(type = ColType.VARCHAR, width = 1000)
    private String content;

    /**
     * Times are kept as plain strings, so sorting or comparing them relies on every writer using
     * the same text format.
     */
    @Column
    @Comment("创建时间")
    @ColDefine(type = ColType.VARCHAR, width = 1000)
    private String CreateTime;

    @Column
    @Comment("发送时间")
    @ColDefine(type = ColType.VARCHAR, width = 1000)
    private String sendTime;

    /**
     * This is a primitive field, so a new object starts with false until it is set.
     */
    @Column
    @Comment("是否保存")
    @ColDefine(type = ColType.BOOLEAN)
    private boolean hold;

    @Column
    @Comment(" 消息所属类型")
    @ColDefine(type = ColType.VARCHAR, width = 50)
    private String sendMark;

}
