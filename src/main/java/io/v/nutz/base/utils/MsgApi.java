package io.v.nutz.base.utils;

import java.util.List;
import java.util.Map;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;

/**
 * Client of the platform's message gateway (SMS and WeChat enterprise), whose URL is the setting
 * msg.url.
 */
@IocBean
public class MsgApi {
    private static final Log log = Logs.get();

    public enum sendTool {
        mobile, wechat_enterprise
    }

    @Inject
    private PropertiesProxy conf;

    /**
     * Posts {"content", "receivers": [{"touser"}], "tools": [{"tool"}]} as JSON; the gateway
     * delivers the content to each receiver by each tool. A refusal or a failure is logged.
     */
    public void sendMsg(String content, List<Map> receivers, List<Map> tools) {
        String body = Json.toJson(NutMap.NEW().setv("content", content).setv("receivers", receivers).setv("tools", tools),
                JsonFormat.compact());
        try {
            Response resp = Http.post3(conf.get("msg.url"), body, Header.create().asJsonContentType(), 10000);
            if (!resp.isOK())
                log.errorf("message gateway refused: %d %s", resp.getStatus(), resp.getContent());
        } catch (Exception e) {
            log.error("message gateway failed", e);
        }
    }
}
