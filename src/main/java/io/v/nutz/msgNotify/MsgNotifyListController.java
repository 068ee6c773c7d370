/*
 * Lists delivered notifications one recipient per row for the sendList page, and returns
 * notification titles for a date range. pageData joins each msg_notify_user row to its user and
 * its notification, then narrows the result with optional filters built into a single Cnd. Only
 * notifications with hold = 1 are listed, and callers without the sysadmin role see only their own
 * rows.
 */
package io.v.nutz.msgNotify;

import cn.hutool.core.util.ArrayUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.msgNotify.models.MsgNotify;
import io.v.nutz.msgNotify.models.MsgNotifyUser;
import io.v.nutz.service.ViService;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 通知
 */
@At("/platform/msgNotify/sendList")
@Ok("json:full")
@IocBean
@RequiresAuthentication
public class MsgNotifyListController {
    @Inject private ViService<MsgNotifyUser> notifyViService;

    @At("")
    @Ok("beetl:platform/msgNotify/sendList.html")
    @RequiresPermissions("msgNotify.sendList")
    public void index() {

    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm,String titleId,String[] dateRange,String unitId,String unionId,String[] sendTypes){
        Cnd cnd=Cnd.NEW();
        Sql sql = Sqls.create(
                "SELECT\n" +
                        "\tu.username,\n" +
                        "\tu.loginname,\n" +
                        "\tu.unionname,\n" +
                        "\tu.unitname,\n" +
                        "\tmnu.*,\n" +
                        "\tmn.title,\n " +
                        "\tmn.activityGroupId,\n " +
                        "\tmn.module,\n " +
                        "\tmn.teacherMeetingId,\n " +
                        "\tmn.type,\n " +
                        "\tmn.roleIds,\n " +
                        "\tmn.sendTypes,\n " +
                        "\tmn.content,\n " +
                        "\tmn.sendTime,\n " +
                        "\tmn.hold\n" +
                        "FROM\n" +
                        "\t`msg_notify_user` mnu\n" +
                        "\tLEFT JOIN `user` u ON u.id = mnu.userId\n" +
                        "\tLEFT JOIN msg_notify mn ON mn.id = mnu.titleId\n" +
                        "$condition\n"
        );
        // andEX skips the clause when the value is null or empty, so unionId, unitId and titleId
        // filter only when supplied.
        cnd.andEX("u.unionid", "=", unionId);
        cnd.andEX("u.unitid", "=", unitId);
        // The literal 1 is never empty, so this clause always applies: notifications saved with
        // hold false never show here.
        cnd.andEX("mn.hold", "=", 1);
        cnd.andEX("mn.id", "=", titleId);
        // Without the sysadmin role, a caller sees only rows whose recipient is themselves.
        if(!ShiroUtil.hasRole("sysadmin")){cnd.and("mnu.userId","=",ShiroUtil.getUserId());}
        // the column name comes from the request, so only plain identifiers are accepted
        if(Strings.isNotBlank(pageForm.getSearchName())&&Strings.isNotBlank(pageForm.getSearchKeyword())
                &&pageForm.getSearchName().matches("\\w+(\\.\\w+)?")){
            cnd.where().andLike(pageForm.getSearchName(),pageForm.getSearchKeyword());
        }
        // sendTypes is stored as a JSON array; choosing both "msg" and "WeChat" adds two clauses,
        // so a row must hold both, and any other value adds nothing.
        if(sendTypes!=null&&ArrayUtil.contains(sendTypes,"msg"))cnd.and(new Static("JSON_CONTAINS(mn.sendTypes,JSON_QUOTE( 'msg' ))"));
        if(sendTypes!=null&&ArrayUtil.contains(sendTypes,"WeChat"))cnd.and(new Static("JSON_CONTAINS(mn.sendTypes,JSON_QUOTE( 'WeChat' ))"));
        // Bounds apply only when exactly two dates come in, and both ends are inclusive; one date
        // or three dates add no date filter.
        if(dateRange!=null&&dateRange.length==2){ cnd.and("mn.sendTime", ">=", dateRange[0]);cnd.and("mn.sendTime", "<=", dateRange[1]);}
        // Newest send time first; within the same send time, rows are ordered by unit name
        // descending.
        cnd.desc("mn.sendTime");
        cnd.desc("u.unitname");
        sql.setCondition(cnd);
        return notifyViService.listPageMap(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
    @At
    @ViReturn
    @RequiresAuthentication
    public Object getTitleList(String[] dateRange){
        Cnd cnd=Cnd.NEW();
        // Unlike pageData, this lists every notification, held or not, filtered only on CreateTime
        // with inclusive bounds.
        if(dateRange!=null&&dateRange.length==2){ cnd.and("CreateTime", ">=", dateRange[0]);cnd.and("CreateTime", "<=", dateRange[1]);}
        return notifyViService.dao().query(MsgNotify.class,cnd);
    }
}
