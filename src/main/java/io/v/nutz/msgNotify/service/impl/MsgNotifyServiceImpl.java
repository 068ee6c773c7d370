/*
 * Stores notices and their recipient lists, and sends notice text to users. addMsgNotify and
 * editMsgNotify write the notice row first, then call addMsgNotifyUser, which picks recipients by
 * notice type: by role through getUserByRoleIds, from the given id array, or from the activity
 * group scope through getUserScopes. The queries return NutMap rows keyed by SQL aliases such as
 * loginName, which the format methods read to build the touser maps that sendMsg passes to MsgApi
 * on a background thread.
 */
package io.v.nutz.msgNotify.service.impl;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.msgNotify.models.MsgNotify;
import io.v.nutz.msgNotify.models.MsgNotifyUser;
import io.v.nutz.msgNotify.service.MsgNotifyService;
import io.v.nutz.service.impl.ViServiceImpl;
import io.v.nutz.sys.models.User;
import io.v.nutz.util.ShiroUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;

/**
 * The IoC container passes the bean named dao to the constructor, which hands it to the base
 * service behind dao().
 */
@IocBean(args = "refer:dao")
public class MsgNotifyServiceImpl extends ViServiceImpl<MsgNotify> implements MsgNotifyService {
    @Inject
    private MsgApi msgApi;

    public MsgNotifyServiceImpl(Dao dao) {
        super(dao);
    }

    @Override
    public NutMap editMsgNotify(MsgNotify msgNotify, String[] users) {
        // Only non-null fields are written, so fields the caller left null keep their stored
        // values, and hold, a primitive that is never null, keeps its stored value too; old
        // recipients are then cleared before new ones are added, so none remain beside the new set.
        dao().update(msgNotify, null, "^hold$", true);
        // 删除原始人群
        dao().clear(MsgNotifyUser.class, Cnd.where("titleId", "=", msgNotify.getId()));
        // 创建新人群
        List<MsgNotifyUser> msgNotifyUserList = addMsgNotifyUser(msgNotify, users);
        return NutMap.NEW().addv("id", msgNotify.getId())
                .addv("userIdList", msgNotifyUserList.stream().map(MsgNotifyUser::getUserId).collect(Collectors.toList()));
    }

    @Override
    public NutMap addMsgNotify(MsgNotify msgNotify, String[] users) {
        // A new notice always starts with hold false and the current time, whatever the caller
        // set.
        msgNotify.setHold(false);
        msgNotify.setCreateTime(DateUtil.getDateTime());
        // Insert runs before the recipients are built because each recipient row copies
        // msgNotify.getId() as its titleId.
        dao().insert(msgNotify);
        // 创建新人群
        List<MsgNotifyUser> msgNotifyUserList = addMsgNotifyUser(msgNotify, users);
        return NutMap.NEW().addv("id", msgNotify.getId())
                .addv("userIdList", msgNotifyUserList.stream().map(MsgNotifyUser::getUserId).collect(Collectors.toList()));
    }

    @Override
    public List<Map> formatObjectUserData(List<User> userList) {
        List<Map> list = new ArrayList<>();
        userList.forEach(
                v -> {
                    // A user without a login name can't be addressed and is left out; output order
                    // follows the input list.
                    if (v.getLoginname() != null) list.add(Map.of("touser", v.getLoginname()));
                }
        );
        return list;
    }

    @Override
    public List<Map> formatUserData(List<NutMap> userList) {
        List<Map> list = new ArrayList<>();
        userList.forEach(
                v -> {
                    // Reads the loginName alias produced by the user queries below, so each row
                    // becomes one touser entry; a row without one (its user deleted) is left out.
                    if (v.getString("loginName") != null) list.add(Map.of("touser", v.getString("loginName")));
                }
        );
        return list;
    }

    @Override
    public List<Map> formatUse(NutMap userMap) {
        List<Map> list = new ArrayList<>();
        // Wraps one user as a one-element receiver list for sendMsg, or none without a login name.
        if (userMap.getString("loginName") != null) list.add(Map.of("touser", userMap.getString("loginName")));
        return list;
    }

    @Override
    public List<Map> formatUse(User user) {
        List<Map> list = new ArrayList<>();
        if (user.getLoginname() != null) list.add(Map.of("touser", user.getLoginname()));
        return list;
    }

    @Override
    public void sendMsg(List<String> sendTypes, List<Map> receivers, String content) {
        // Sending runs on a new thread, so the method returns before any message goes out and
        // MsgApi errors never reach the caller; receivers is read later by that thread.
        new Thread(() -> {
            if (sendTypes.contains("msg")) {
                // Each requested channel makes its own MsgApi call: sendTypes ["msg", "WeChat"]
                // sends the content twice, via mobile and via wechat_enterprise; other types send
                // nothing.
                msgApi.sendMsg(content, receivers, List.of(Map.of("tool", MsgApi.sendTool.mobile.name())));
            }
            if (sendTypes.contains("WeChat")) {
                msgApi.sendMsg(content, receivers, List.of(Map.of("tool", MsgApi.sendTool.wechat_enterprise.name())));
            }
        }).start();
    }

    @Override
    public List<NutMap> getUserScopes(String activityGroupId) {
        // LEFT JOIN keeps every scope row of the group, so a scope entry with no matching user
        // yields null user columns.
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
                "\twhere aus.groupId=@groupId\n"
        ).setParam("groupId", activityGroupId);
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    @Override
    public List<NutMap> getMsgNotifyUser(String id) {
        // Lists the stored recipients of one notice with their user details; mnu.* appends the
        // recipient row's own columns.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.username userName,\n" +
                "\tu.loginname loginName,\n" +
                "\tu.unitid,\n" +
                "\tu.unitname unitName,\n" +
                "\tu.mobile,\n" +
                "\tu.unionname unionName,\n" +
                "\tmnu.*\n" +
                "FROM\n" +
                "\tmsg_notify_user mnu\n" +
                "\tLEFT JOIN `user` u ON u.id = mnu.userid\n" +
                "WHERE mnu.titleId=@titleId\n"
        ).setParam("titleId", id);
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    @Override
    public List<NutMap> getUserByRoleIds(String module, String teacherMeetingId, List<String> roleIds) {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT\n" +
                "    u.id,\n" +
                "\tu.username userName,\n" +
                "\tu.loginname loginName,\n" +
                "\tu.unitid,\n" +
                "\tu.unitname unitName,\n" +
                "\tu.mobile,\n" +
                "\tu.unionname unionName\n" +
                "FROM\n" +
                "\tsys_user_role sur\n" +
                "\tRIGHT JOIN `user` u ON u.id = sur.userid\n" +
                "\t$condition\n"
        );
        // As in the controller's preview (getUserByRoleId), only module TAXT adds the jdhid filter,
        // other modules, or none, filter by role alone.
        if ("733d7266652740a3aeac9da97ab5eeca".equals(module)) cnd.and("sur.jdhid", "=", teacherMeetingId);
        cnd.and("sur.roleId", "in", roleIds);
        // Grouping by user id returns each user once even when several of the given roles match.
        cnd.groupBy("sur.userId");
        sql.setCondition(cnd);
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    @Override
    public List<MsgNotifyUser> addMsgNotifyUser(MsgNotify msgNotify, String[] users) {
        List<MsgNotifyUser> msgNotifyUserList = new ArrayList<>();
        // Type system resolves recipients by role, type user uses the given ids, and any other
        // type, null included, falls back to the activity group scope.
        if (msgNotify.getType() != null && msgNotify.getType().equals("system")) {
            // 通过角色获取用户
            List<NutMap> list = getUserByRoleIds(msgNotify.getModule(), msgNotify.getTeacherMeetingId(), msgNotify.getRoleIds());
            for (NutMap v : list) {
                MsgNotifyUser msgNotifyUser = new MsgNotifyUser();
                // sendUser records the logged-in user, in every branch.
                msgNotifyUser.setSendUser(ShiroUtil.getUserId());
                msgNotifyUser.setUserId(v.getString("id"));
                msgNotifyUser.setTitleId(msgNotify.getId());
                msgNotifyUserList.add(msgNotifyUser);
            }
        } else if ((msgNotify.getType() != null && msgNotify.getType().equals("user"))) {
            for (String u : users) {
                MsgNotifyUser msgNotifyUser = new MsgNotifyUser();
                msgNotifyUser.setSendUser(ShiroUtil.getUserId());
                msgNotifyUser.setUserId(u);
                msgNotifyUser.setTitleId(msgNotify.getId());
                msgNotifyUserList.add(msgNotifyUser);
            }
        } else {
            // 获取活动分组的用户范围
            List<NutMap> userScopes = getUserScopes(msgNotify.getActivityGroupId());
            for (NutMap v : userScopes) {
                MsgNotifyUser msgNotifyUser = new MsgNotifyUser();
                msgNotifyUser.setSendUser(ShiroUtil.getUserId());
                msgNotifyUser.setUserId(v.getString("id"));
                msgNotifyUser.setTitleId(msgNotify.getId());
                msgNotifyUserList.add(msgNotifyUser);
            }
        }
        // All rows are inserted in one call after the branch, and the same list is returned.
        dao().insert(msgNotifyUserList);
        return msgNotifyUserList;
    }
}
