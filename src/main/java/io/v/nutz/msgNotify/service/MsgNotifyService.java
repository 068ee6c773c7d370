/*
 * Declares the notification service: saving a notice with its recipient rows, resolving recipients
 * from roles, activity groups or explicit ids, turning users into receiver maps, and sending text
 * over chosen channels.
 */
package io.v.nutz.msgNotify.service;

import io.v.nutz.msgNotify.models.MsgNotify;
import io.v.nutz.msgNotify.models.MsgNotifyUser;
import io.v.nutz.sys.models.User;

import java.util.List;
import java.util.Map;

import org.nutz.lang.util.NutMap;

public interface MsgNotifyService {
    public NutMap addMsgNotify(MsgNotify msgNotify, String[] users);

    public NutMap editMsgNotify(MsgNotify msgNotify, String[] users);

    public List<Map> formatObjectUserData(List<User> userList);

    public List<Map> formatUserData(List<NutMap> userList);

    public List<Map> formatUse(NutMap userMap);

    public List<Map> formatUse(User user);

    // 发送通知
    void sendMsg(List<String> sendTypes, List<Map> receivers, String content);

    public List<NutMap> getUserScopes(String activityGroupId);

    public List<NutMap> getMsgNotifyUser(String id);

    public List<NutMap> getUserByRoleIds(String module, String teacherMeetingId, List<String> roleIds);

    /**
     * Builds and stores one recipient row per resolved user; the notice must already carry its id.
     */
    public List<MsgNotifyUser> addMsgNotifyUser(MsgNotify msgNotify, String[] users);
}
