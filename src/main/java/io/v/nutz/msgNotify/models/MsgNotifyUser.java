/*
 * Nutz Dao entity for one per-user notification row, holding the user id, sender, a titleId, a
 * time and content, all as strings. Lombok supplies the accessors, with chained setters.
 */
package io.v.nutz.msgNotify.models;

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
public class MsgNotifyUser {
    /**
     * Filled before insert from the uuid() expression, the same way as in MsgNotify.
     */
    @Column
    @Name
    @Comment("id")
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Prev(els = @EL("uuid()"))
    private String id;

    @Column
    @Comment("发送用户ID")
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String userId;

    @Column
    @Comment("发送人")
    @ColDefine(type = ColType.VARCHAR, width = 50)
    private String sendUser;

    @Column
    @Comment("标题id")
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String titleId;

    /**
     * The send time is a 32-character string rather than a date column, so whatever format is used
     * must fit that width.
     */
    @Column
    @Comment("发送时间")
    @ColDefine(type = ColType.VARCHAR, width = 32)
    private String userSendTime;

    @Column
    @Comment("发送内容")
    @ColDefine(type = ColType.VARCHAR, width = 1000)
    private String userContent;
}
