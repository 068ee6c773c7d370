/*
 * Serves the notification compose page and its JSON endpoints: recipient lookups, plus creating
 * and editing a notification together with its recipient rows. The lookups build a SQL string with
 * a $condition placeholder, fill it from a Cnd, and page or list it through BaseService. doAdd and
 * doEdit parse the notification from JSON and pick recipients by type: "system" resolves users
 * from role ids, "user" takes the given ids, and anything else, including null, reads an activity
 * group's scope. When flag is true they push the content through MsgNotifyService and stamp a send
 * time. flag is always stored as hold, which the list pages filter and sort on.
 */
package io.v.nutz.msgNotify;

import io.v.nutz.activity.services.ActivityBasicScopeService;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.msgNotify.models.MsgNotify;
import io.v.nutz.msgNotify.models.MsgNotifyUser;
import io.v.nutz.msgNotify.service.MsgNotifyService;
import io.v.nutz.sys.models.Sys_role;
import io.v.nutz.sys.models.User;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

/**
 * 通知
 */
@At("/platform/msgNotify/send")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MsgNotifyController {

    private String JDHXT = "aca4d14498c145ceb5b24ed70776aae2";
    private String HYXT = "669fa50ffc754077bdf11bd9ab6ec9c8";
    /**
     * TAXT is the module value that getUserByRoleId checks before it adds the sur.jdhid filter.
     */
    private String TAXT = "733d7266652740a3aeac9da97ab5eeca";
    @Inject
    private BaseService baseService;
    @Inject
    private Dao dao;

    @Inject
    private MsgApi msgApi;
    @Inject
    private MsgNotifyService msgNotifyService;
    @Inject
    private ActivityBasicScopeService activityBasicScopeService;

    @At("")
    @Ok("beetl:platform/msgNotify/send.html")
    @RequiresPermissions("msgNotify.send")
    public void index() {

    }

    @At
    @ViReturn
    public Object findOne(String id) {
        // Looks up by primary key; Nutz returns null when no row has this id.
        return dao.fetch(MsgNotify.class, id);
    }

    /**
     * 通知对象
     */
    @At
    @ViReturn
    public Object getUsersByTitleId(Integer pageNumber, Integer pageSize,String id,String type){
        Cnd cnd = Cnd.NEW();
        // The LEFT JOIN keeps every msg_notify_user row of the title, so a row whose user no
        // longer exists still appears, with null user columns.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.username userName,\n" +
                "\tu.loginname loginName,\n" +
                "\tu.unitid,\n" +
                "\tu.unitname unitName,\n" +
                "\tu.mobile,\n" +
                "\tu.unionname unionName\n" +
                "FROM\n" +
                "\tmsg_notify_user mnu\n" +
                "\tLEFT JOIN `user` u ON u.id = mnu.userid\n" +
                "$condition\n");
        cnd.and("mnu.titleId", "=", id);
        sql.setCondition(cnd);
        // Any type other than "user", null included, gets one page; "user" returns every recipient
        // unpaged, and pageNumber and pageSize are then ignored.
        if(!"user".equals(type)) return baseService.listPageMap(pageNumber, pageSize, sql);
        return baseService.listMap(sql);
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String[] users){
        Sql sql = Sqls.create("SELECT\n" +
                "    id,\n" +
                "    username userName,\n" +
                "    loginname loginName,\n" +
                "    unitid,\n" +
                "    unitname unitName,\n" +
                "    mobile,\n" +
                "    unionname unionName\n" +
                "from user\n" +
                "    $condition\n"
                );
        CndPlus cnd = CndPlus.create();
        if(users != null && users.length > 0){
            // Ids already picked in the form are left out, so the picker offers only users not yet
            // chosen.
            cnd.andExcludeEmpty("id","not in",users);
        }
        // the column name comes from the request, so only plain identifiers are accepted
        if(Strings.isNotBlank(pageForm.getSearchName())&&Strings.isNotBlank(pageForm.getSearchKeyword())
                &&pageForm.getSearchName().matches("\\w+(\\.\\w+)?")){
            // The pattern accepts a bare column or table.column, e.g. "mobile" or "u.mobile", and
            // rejects anything with spaces or punctuation, in which case no search filter is
            // added.
            cnd.where().andLike(pageForm.getSearchName(),pageForm.getSearchKeyword());
        }
        sql.setCondition(cnd);
        return baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("msgNotify.send")
    public Object doAdd(boolean flag ,@Param("msgNotify") String msgNotifyData,String[] users) {
        // The notification row and all its recipient rows are written in one transaction, so an
        // exception in any insert leaves none of them stored.
        Trans.exec(() -> {
            MsgNotify msgNotify= Json.fromJson(MsgNotify.class,msgNotifyData);
            // hold records whether this save also sent the message; the list page shows only hold
            // = 1 rows.
            msgNotify.setHold(flag);
            msgNotify.setCreateTime(DateUtil.getDateTime());
            // The notification is inserted before any recipient row, because each recipient row
            // copies msgNotify.getId() as its titleId.
            dao.insert(msgNotify);
            // One MsgNotifyUser instance is reused for every recipient: sendUser stays the current
            // Shiro user, and only userId and titleId are reset before each insert.
            MsgNotifyUser msgNotifyUser= new MsgNotifyUser();
            msgNotifyUser.setSendUser(ShiroUtil.getUserId());

            if(msgNotify.getType()!=null && msgNotify.getType().equals("system")){
                List<NutMap> list = msgNotifyService.getUserByRoleIds(msgNotify.getModule(),msgNotify.getTeacherMeetingId(),msgNotify.getRoleIds());
                List<Map> mapList = msgNotifyService.formatUserData(list);
                if(flag)msgNotifyService.sendMsg(msgNotify.getSendTypes(),mapList,msgNotify.getContent());
                // When flag is true, sendTime is reset on every pass, so the stored value is the
                // time of the last recipient; with no recipients it stays unset.
                list.forEach(v->{if(flag)msgNotify.setSendTime(DateUtil.getDateTime());   msgNotifyUser.setUserId(v.getString("id")); msgNotifyUser.setTitleId(msgNotify.getId());dao.insert(msgNotifyUser);});
            }else if(msgNotify.getType()!=null && msgNotify.getType().equals("user")){
                if(flag){
                    // users must be non-null for the "user" type, because the loop below iterates
                    // it even when flag is false.
                    List<User> user = dao.query(User.class, Cnd.where("id", "in", users));
                    List<Map> mapList = msgNotifyService.formatObjectUserData(user);
                    msgNotifyService.sendMsg(msgNotify.getSendTypes(),mapList,msgNotify.getContent());
                }
                for (String u : users) {
                    if(flag)msgNotify.setSendTime(DateUtil.getDateTime());
                    msgNotifyUser.setUserId(u); msgNotifyUser.setTitleId(msgNotify.getId());dao.insert(msgNotifyUser);
                }
            }else{
                // Neither "system" nor "user", so recipients come from the activity group named by
                // activityGroupId.
                List<NutMap> userScopes = msgNotifyService.getUserScopes(msgNotify.getActivityGroupId());
                List<Map> mapList = msgNotifyService.formatUserData(userScopes);
                if(flag)msgNotifyService.sendMsg(msgNotify.getSendTypes(),mapList,msgNotify.getContent());
                userScopes.forEach(v->{if(flag)msgNotify.setSendTime(DateUtil.getDateTime());   msgNotifyUser.setUserId(v.getString("id")); msgNotifyUser.setTitleId(msgNotify.getId());dao.insert(msgNotifyUser);});
            }
            // persist the send time set after the insert
            dao.updateIgnoreNull(msgNotify);
        });
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("msgNotify.send")
    public Object doEdit(boolean flag, @Param("msgNotify") String msgNotifyData,String[] users) {
        // Parsed outside the transaction so that the final update after it can still use the same
        // object.
        MsgNotify msgNotify= Json.fromJson(MsgNotify.class,msgNotifyData);
        Trans.exec(() -> {
            // Every existing recipient row of this notification is deleted first and then rebuilt
            // from the submitted data, so an edit replaces the recipient list instead of merging
            // with it.
            baseService.dao().clear(MsgNotifyUser.class, Cnd.where("titleId", "=", msgNotify.getId()));

            List<NutMap> list = new ArrayList<>();
            // Role users are looked up only when roleIds is present; an empty list means a
            // "system" edit sends to no one and inserts no rows.
            if(msgNotify.getRoleIds()!=null){
                list = msgNotifyService.getUserByRoleIds(msgNotify.getModule(),msgNotify.getTeacherMeetingId(),msgNotify.getRoleIds());
            }
            MsgNotifyUser msgNotifyUser= new MsgNotifyUser();
            msgNotifyUser.setSendUser(ShiroUtil.getUserId());
            // hold is set inside each branch, so all three paths store flag just as doAdd does.
            if(msgNotify.getType()!=null && msgNotify.getType().equals("system")){
                msgNotify.setHold(flag);
                if(flag) {
                    List<Map> mapList = msgNotifyService.formatUserData(list);
                    msgNotifyService.sendMsg(msgNotify.getSendTypes(),mapList,msgNotify.getContent());
                }
                list.forEach(v->{if(flag)msgNotify.setSendTime(DateUtil.getDateTime());   msgNotifyUser.setUserId(v.getString("id")); msgNotifyUser.setTitleId(msgNotify.getId());dao.insert(msgNotifyUser);});
            }else if(msgNotify.getType()!=null && msgNotify.getType().equals("user")){
                if(flag){
                    List<User> user = dao.query(User.class, Cnd.where("id", "in", users));
                    List<Map> mapList = msgNotifyService.formatObjectUserData(user);
                    msgNotifyService.sendMsg(msgNotify.getSendTypes(),mapList,msgNotify.getContent());
                }
                msgNotify.setHold(flag);
                for (String u : users) {if(flag)msgNotify.setSendTime(DateUtil.getDateTime());msgNotifyUser.setUserId(u); msgNotifyUser.setTitleId(msgNotify.getId());dao.insert(msgNotifyUser);}
            } else{
                // The activity group's recipients are read straight from activity_user_scope, with
                // groupId bound as a parameter rather than joined into the text.
                Sql sql = Sqls.create("SELECT\n" +
                        "\tu.id,\n" +
                        "\tu.username userName,\n" +
                        "\tu.loginname loginName,\n" +
                        "\tu.unitid,\n" +
                        "\tu.unitname unitName,\n" +
                        "\tu.mobile,\n" +
                        "\tu.unionname unionName\n" +
                        "FROM\n" +
                        "\t`activity_user_scope` aus\n" +
                        "\tLEFT JOIN `user` u ON u.id = aus.userId\n" +
                        "\twhere aus.groupId=@groupId\n")
                        .setParam("groupId",msgNotify.getActivityGroupId());
                List<NutMap> userScopes = activityBasicScopeService.listMap(sql);
                msgNotify.setHold(flag);
                List<Map> mapList = msgNotifyService.formatUserData(userScopes);
                if(flag)msgNotifyService.sendMsg(msgNotify.getSendTypes(),mapList,msgNotify.getContent());
                userScopes.forEach(v->{if(flag)msgNotify.setSendTime(DateUtil.getDateTime());   msgNotifyUser.setUserId(v.getString("id")); msgNotifyUser.setTitleId(msgNotify.getId());dao.insert(msgNotifyUser);});
            }
        });
        // Only non-null fields are written, so fields missing from the submitted JSON keep their
        // stored values.
        baseService.updateIgnoreNull(msgNotify);
        return null;
    }
    /**
     * 通知对象
     */
    @At
    @ViReturn
    public Object getUserByRoleId(String searchKeyword,String searchName,Integer pageNumber, Integer pageSize, String[] roleIds,String module,String teacherMeetingId) {
        Cnd cnd = Cnd.NEW();
        // The RIGHT JOIN keeps users who have no role row; the roleId filter, when given, narrows
        // the result to users holding one of those roles.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.username userName,\n" +
                "\tu.loginname loginName,\n" +
                "\tu.unitid,\n" +
                "\tu.unitname unitName,\n" +
                "\tu.mobile,\n" +
                "\tu.unionname unionName\n" +
                "FROM\n" +
                "\tsys_user_role sur\n" +
                "\tRIGHT JOIN `user` u ON u.id = sur.userid\n" +
                "\t$condition\n");
        // The teacher meeting filter applies only for the TAXT module; for any other module,
        // teacherMeetingId is ignored.
        if(TAXT.equals(module)){
            cnd.and("sur.jdhid", "=", teacherMeetingId);
        }
        // the column name comes from the request, so only plain identifiers are accepted
        if(Strings.isNotBlank(searchName)&&Strings.isNotBlank(searchKeyword)&&searchName.matches("\\w+(\\.\\w+)?")){
            cnd.where().andLike(searchName,searchKeyword);

        }
        if(roleIds!=null&&roleIds.length>0)cnd.and("sur.roleId", "in", roleIds);
        // Grouping by sur.userId turns a user who holds several matching roles into a single row.
        cnd.groupBy("sur.userId");
        sql.setCondition(cnd);
        return baseService.listPageMap(pageNumber, pageSize, sql);
    }

    /**
     * 根据menuId 获取list
     * @return
     */
    @At
    @ViReturn
    public Object getRoleListByMenuId(String menuId) {
        // Roles whose system_name equals the given menuId, sorted by code in descending order.
        return dao.query(Sys_role.class, Cnd.where("system_name", "=", menuId).desc("code"));
    }

}
