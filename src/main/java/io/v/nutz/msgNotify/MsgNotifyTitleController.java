/*
 * Manages notifications as whole titles on the msgNotifyTitle page: paging msg_notify rows,
 * deleting one along with its recipients, and sending an existing one again. pageData joins each
 * notification to jdh_jdhxx through teacherMeetingId for a display name and filters by title, send
 * type and creation date. doSend reads the stored recipients of a notification, pushes the
 * supplied content through MsgNotifyService, and then marks the notification as sent.
 */
package io.v.nutz.msgNotify;

import cn.hutool.core.util.ArrayUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.MsgApi;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.msgNotify.models.MsgNotify;
import io.v.nutz.msgNotify.models.MsgNotifyUser;
import io.v.nutz.msgNotify.service.MsgNotifyService;
import io.v.nutz.service.AsyncService;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

/**
 * 通知
 */
@At("/platform/msgNotifyTitle/list")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MsgNotifyTitleController {

    @Inject
    private BaseService baseService;

    @Inject private MsgApi msgApi;
    @Inject
    private MsgNotifyService msgNotifyService;
    @Inject
    private AsyncService asyncService;

    @At("")
    @Ok("beetl:platform/msgNotify/msgNotifyTitle.html")
    @RequiresPermissions("msgNotifyTitle.list")
    public void index() {

    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm,String[] dateRange,String[] sendTypes,String title) {
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create(
                "SELECT\n" +
                        "\tmn.*,\n" +
                        "\tjdh.jdhallname\n" +
                        "FROM\n" +
                        "\t`msg_notify` mn\n" +
                        "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = mn.teacherMeetingId $condition\n"
        );
        if (Strings.isNotBlank(title)) {
            // The title is matched with LIKE and is added only when non-blank.
            cnd.where().andLike("mn.title", title);
        }
        // Same JSON_CONTAINS test as the list page: choosing both types requires a notification to
        // carry both.
        if(sendTypes!=null&&ArrayUtil.contains(sendTypes,"msg"))cnd.and(new Static("JSON_CONTAINS(mn.sendTypes,JSON_QUOTE( 'msg' ))"));
        if(sendTypes!=null&&ArrayUtil.contains(sendTypes,"WeChat"))cnd.and(new Static("JSON_CONTAINS(mn.sendTypes,JSON_QUOTE( 'WeChat' ))"));
        if(dateRange!=null&&dateRange.length==2){ cnd.and("mn.CreateTime", ">=", dateRange[0]);cnd.and("mn.CreateTime", "<=", dateRange[1]);}
        // hold ascending puts false before true, so unsent notifications come first, each group
        // newest created first.
        cnd.asc("mn.hold");
        cnd.desc("mn.CreateTime");
        sql.setCondition(cnd);
        return baseService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }

    @At
    @ViReturn
    @RequiresPermissions("msgNotifyTitle.list")
    public Object doDelete(String TitleId) {
        // Both deletes run in one transaction, so the notification and its recipient rows are
        // removed together or not at all.
        Trans.exec(() -> {
            baseService.dao().clear(MsgNotify.class, Cnd.where("id", "=", TitleId));
            baseService.dao().clear(MsgNotifyUser.class, Cnd.where("titleId", "=", TitleId));
        });
        return null;
    }

    @At
    @ViReturn
    @RequiresPermissions("msgNotifyTitle.list")
    public Object doSend(String id,String[] sendTypes, String content) {
        // Recipients come from the stored rows, but the send types and content are taken from the
        // request, not from the saved notification.
        List<NutMap> msgNotifyUser = msgNotifyService.getMsgNotifyUser(id);
        List<Map> mapList = msgNotifyService.formatUserData(msgNotifyUser);
        // A null sendTypes becomes an empty list.
        msgNotifyService.sendMsg(sendTypes == null ? List.of() : Arrays.asList(sendTypes),mapList,content);
        // One update runs per recipient row, all on the same titleId, so N recipients give N
        // identical updates setting hold true and sendTime now; with no recipients the
        // notification stays unchanged.
        msgNotifyUser.forEach(v->{baseService.dao().update(MsgNotify.class, Chain.make("hold", true).add("sendTime",DateUtil.getDateTime()),Cnd.where("id","=",v.getString("titleId")));});
        return null;
    }

}
