/*
 * Starts the whole web app once in an embedded Jetty on a free port, loads the seed rows through
 * the app's own dao, and points MsgApi at a local HTTP server whose only job is to queue every
 * posted body. Each test then drives the app over HTTP with Basic sign-in as a seeded user, and
 * checks the replies, the stored rows or the queued posts. Tests share one database and one queue,
 * so they give their notices unique titles, and they clear the queue before any test that counts
 * posts.
 */
package io.v.nutz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.v.nutz.msgNotify.models.MsgNotify;
import io.v.nutz.msgNotify.models.MsgNotifyUser;
import io.v.nutz.msgNotify.service.MsgNotifyService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.util.WebUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.json.Json;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mapl.Mapl;
import org.nutz.mvc.Mvcs;

/**
 * The web app as web.xml joins it, started in an embedded Jetty on MariaDB with stubs/seed.sql,
 * called over HTTP with Basic sign-in as its pages call it.
 */
public class MsgNotifyAppTest {
    /**
     * Passed as menuId or module in requests; the tests expect different roles and users under
     * each of them.
     */
    static final String TAXT = "733d7266652740a3aeac9da97ab5eeca", HYXT = "669fa50ffc754077bdf11bd9ab6ec9c8";
    static Server server;
    static WebAppContext webapp;
    static String base;
    static Ioc ioc;
    static Dao dao;
    static final HttpClient http = HttpClient.newHttpClient();
    /** What MsgApi posted to the message gateway, which the tests stand up on localhost. */
    static final BlockingQueue<NutMap> posts = new LinkedBlockingQueue<>();
    static HttpServer gateway;

    /**
     * The order of steps matters: the ioc exists only after Jetty has started the app, the seed
     * needs the dao from that ioc, and msg.url can be set only once the local server has a port.
     */
    @BeforeClass
    public static void start() throws Exception {
        // Port 0 takes any free port; the chosen port is read back from the connector to build
        // base.
        server = new Server(0);
        webapp = new WebAppContext("src/main/webapp", "/");
        // The webapp then loads classes from the test classpath first, so the test and the app
        // share the same Nutz and Shiro classes and Mvcs.ctx() below reaches the app's ioc.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        ioc = Mvcs.ctx().getDefaultIoc();
        dao = ioc.get(Dao.class);
        // seed.sql is split on ';' and blank pieces are skipped, as MainSetup does with
        // schema.sql, so a semicolon inside a string literal in the seed would break a statement
        // apart.
        for (String sql : Files.read("stubs/seed.sql").split(";"))
            if (Strings.isNotBlank(sql)) dao.execute(Sqls.create(sql));
        // The local server answers 200 with no body, because -1 means no response body, and MsgApi
        // treats that as success.
        gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/send", exchange -> {
            posts.add(Json.fromJson(NutMap.class, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        gateway.start();
        // MsgApi reads msg.url from conf on each send, so changing the value here after start-up
        // redirects every later post to the local server.
        ioc.get(PropertiesProxy.class, "conf").set("msg.url", "http://127.0.0.1:" + gateway.getAddress().getPort() + "/send");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        gateway.stop(0);
    }

    /**
     * params are name/value pairs in turn, for example ("menuId", TAXT) becomes
     * menuId=<url-encoded value>; an odd count throws when the last value is read.
     */
    static HttpResponse<String> send(String user, String path, String... params) throws Exception {
        List<String> form = new ArrayList<>();
        for (int i = 0; i < params.length; i += 2)
            form.add(params[i] + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(String.join("&", form)));
        // Each seeded user signs in with its id plus "pass" as the password, for example u1 /
        // u1pass; a null user sends no Authorization header, which the actions answer with 401.
        if (user != null)
            req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user + "pass").getBytes()));
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Calls a JSON action and returns its @ViReturn reply. */
    static NutMap call(String user, String path, String... params) throws Exception {
        return Json.fromJson(NutMap.class, send(user, path, params).body());
    }

    /**
     * Fails unless code is 0, then walks the Mapl path under data, for example
     * ".pager.recordCount" or ".list"; an empty path returns data itself.
     */
    static Object data(NutMap reply, String path) {
        assertEquals(reply.toString(), 0, reply.getInt("code"));
        return Mapl.cell(reply, "data" + path);
    }

    /**
     * Only for paged replies: it reads data.list and returns the given key of each row, in the
     * order the server sent them.
     */
    static List<Object> column(NutMap reply, String key) {
        return ((List<Map>) data(reply, ".list")).stream().map(m -> m.get(key)).collect(Collectors.toList());
    }

    /** Saves a draft through doAdd and returns it as stored. */
    static MsgNotify add(String title, String json, String... users) throws Exception {
        // flag false only saves the notice; savesDraftsForEachRecipientType checks that such a
        // notice has no send time and is not held.
        call("u1", "/platform/msgNotify/send/doAdd", "flag", "false", "users", String.join(",", users),
                "msgNotify", "{\"title\":\"" + title + "\",\"content\":\"c\"," + json + "}");
        // Looks the notice up by title, which is why every caller passes a title made by unique.
        return dao.fetch(MsgNotify.class, Cnd.where("title", "=", title));
    }

    /**
     * Sorted by userId, so that list comparisons do not depend on the order in which rows were
     * inserted.
     */
    static List<String> recipients(String titleId) {
        return dao.query(MsgNotifyUser.class, Cnd.where("titleId", "=", titleId).asc("userId")).stream()
                .map(MsgNotifyUser::getUserId).collect(Collectors.toList());
    }

    /**
     * Keeps the last eight digits of nanoTime, for example 1234567890123 gives "perm67890123", so
     * runs against the same database rarely reuse a title.
     */
    static String unique(String prefix) {
        return prefix + System.nanoTime() % 100000000;
    }

    @Test
    public void startCreatesTheTables() {
        // These come both from the entity classes and from schema.sql, through MainSetup.init at
        // start-up.
        for (String table : List.of("msg_notify", "msg_notify_user", "user", "sys_role", "sys_user_role",
                "activity_user_scope", "jdh_jdhxx"))
            assertTrue(table, dao.exists(table));
    }

    @Test
    public void actionsNeedSignIn() throws Exception {
        assertEquals(401, send(null, "/platform/msgNotify/send/getRoleListByMenuId", "menuId", TAXT).statusCode());
    }

    @Test
    public void screensOpenOnlyWithTheirPermission() throws Exception {
        // u1 gets 200 and the page heading on every screen; u4 lacks the permissions and gets 302,
        // a redirect rather than the page.
        Map<String, String> screens = Map.of("/platform/msgNotify/send", "Send a notice",
                "/platform/msgNotifyTitle/list", "Notices", "/platform/msgNotify/sendList", "Sent records");
        for (Map.Entry<String, String> screen : screens.entrySet()) {
            HttpResponse<String> page = send("u1", screen.getKey());
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<h1>" + screen.getValue() + "</h1>"));
            assertEquals(302, send("u4", screen.getKey()).statusCode());
        }
        // u2 may open the sent-records screen but not the notice list, so each screen is guarded
        // by its own permission.
        assertEquals(200, send("u2", "/platform/msgNotify/sendList").statusCode());
        assertEquals(302, send("u2", "/platform/msgNotifyTitle/list").statusCode());
    }

    @Test
    public void picksRecipients() throws Exception {
        NutMap roles = call("u1", "/platform/msgNotify/send/getRoleListByMenuId", "menuId", TAXT);
        // The roles of module TAXT come back as r2 then r1; this order is part of what is
        // asserted.
        assertEquals(List.of("r2", "r1"), ((List<Map>) data(roles, "")).stream().map(m -> m.get("id")).collect(Collectors.toList()));
        NutMap holders = call("u1", "/platform/msgNotify/send/getUserByRoleId", "roleIds", "r1,r2", "module", TAXT,
                "teacherMeetingId", "j1", "pageNumber", "1", "pageSize", "10");
        assertEquals(List.of("u1", "u2"), column(holders, "id"));
        // u1 and u3 are excluded and only units named North match, which leaves u4 alone:
        // recordCount is 1, and with pageSize 1 the single page holds it.
        NutMap others = call("u1", "/platform/msgNotify/send/pageData", "users", "u1,u3", "pageNumber", "1",
                "pageSize", "1", "searchName", "unitname", "searchKeyword", "North");
        assertEquals(List.of("u4"), column(others, "id"));
        assertEquals(1, data(others, ".pager.recordCount"));
        // with no user excluded and no role chosen, every user that matches is listed
        assertEquals(Set.of("u3", "u4"), new HashSet<>(column(call("u1", "/platform/msgNotify/send/pageData",
                "searchName", "unitname", "searchKeyword", "North"), "id")));
        // getUserByRoleId takes the column with its table alias u., whereas pageData takes the
        // bare name; with module HYXT and no role chosen, both North users are listed.
        assertEquals(Set.of("u3", "u4"), new HashSet<>(column(call("u1", "/platform/msgNotify/send/getUserByRoleId",
                "module", HYXT, "searchName", "u.unitname", "searchKeyword", "North"), "id")));
    }

    @Test
    public void changesNeedTheirScreensPermission() throws Exception {
        // u4 tries each change below, but only the database state is checked afterwards, because a
        // refused call may answer with a redirect rather than JSON.
        MsgNotify n = add(unique("perm"), "\"type\":\"user\",\"sendTypes\":[\"msg\"]", "u2");
        String title = unique("perm");
        send("u4", "/platform/msgNotify/send/doAdd", "flag", "false", "users", "u4",
                "msgNotify", "{\"title\":\"" + title + "\",\"type\":\"user\"}");
        send("u4", "/platform/msgNotify/send/doEdit", "flag", "false", "users", "u4",
                "msgNotify", "{\"id\":\"" + n.getId() + "\",\"title\":\"" + title + "\",\"type\":\"user\"}");
        send("u4", "/platform/msgNotifyTitle/list/doSend", "id", n.getId(), "sendTypes", "msg", "content", "c");
        send("u4", "/platform/msgNotifyTitle/list/doDelete", "TitleId", n.getId());
        // Neither the add nor the edit by u4 may have stored the new title, and the notice and its
        // recipients must be as u1 saved them.
        assertEquals(0, dao.count(MsgNotify.class, Cnd.where("title", "=", title)));
        assertEquals(n, dao.fetch(MsgNotify.class, n.getId()));
        assertEquals(List.of("u2"), recipients(n.getId()));
    }

    /**
     * Each recipient type resolves to a different set of users when the draft is saved.
     */
    @Test
    public void savesDraftsForEachRecipientType() throws Exception {
        // module TAXT with a congress: only the role holders of that congress, as the preview shows
        MsgNotify system = add(unique("sys"), "\"type\":\"system\",\"module\":\"" + TAXT
                + "\",\"teacherMeetingId\":\"j1\",\"roleIds\":[\"r2\"]");
        assertEquals(List.of("u2"), recipients(system.getId()));
        MsgNotify chosen = add(unique("user"), "\"type\":\"user\"", "u2", "u3");
        assertEquals(List.of("u2", "u3"), recipients(chosen.getId()));
        // Type other takes its recipients from the scope of activity group g1, which the test
        // expects to be u3 and u4.
        MsgNotify group = add(unique("grp"), "\"type\":\"other\",\"activityGroupId\":\"g1\"");
        assertEquals(List.of("u3", "u4"), recipients(group.getId()));
        assertEquals(false, group.isHold());
        assertNull(group.getSendTime());
        // Each recipient row records the signed-in user who saved the notice as its sender.
        assertEquals("u1", dao.fetch(MsgNotifyUser.class, Cnd.where("titleId", "=", group.getId())).getSendUser());
    }

    @Test
    public void editRebuildsRecipients() throws Exception {
        MsgNotify n = add(unique("edit"), "\"type\":\"user\"", "u3");
        // The edit replaces the recipients, so u3 is gone afterwards rather than kept beside u2
        // and u4.
        call("u1", "/platform/msgNotify/send/doEdit", "flag", "false", "users", "u2,u4",
                "msgNotify", "{\"id\":\"" + n.getId() + "\",\"title\":\"edited\",\"type\":\"user\"}");
        assertEquals(List.of("u2", "u4"), recipients(n.getId()));
        assertEquals("edited", dao.fetch(MsgNotify.class, n.getId()).getTitle());
    }

    @Test
    public void showsNoticeAndRecipients() throws Exception {
        MsgNotify n = add(unique("show"), "\"type\":\"other\",\"activityGroupId\":\"g1\"");
        assertEquals(n.getTitle(), data(call("u1", "/platform/msgNotify/send/findOne", "id", n.getId()), ".title"));
        // With a page number the recipients come paged, here 2 in total with only 1 on the page;
        // with type user and no paging the reply's data is the whole list.
        NutMap page = call("u1", "/platform/msgNotify/send/getUsersByTitleId", "id", n.getId(), "pageNumber", "1", "pageSize", "1");
        assertEquals(2, data(page, ".pager.recordCount"));
        assertEquals(1, ((List) data(page, ".list")).size());
        NutMap all = call("u1", "/platform/msgNotify/send/getUsersByTitleId", "id", n.getId(), "type", "user");
        assertEquals(2, ((List) data(all, "")).size());
    }

    @Test
    public void listsNoticesDraftsFirstAndFiltered() throws Exception {
        String prefix = unique("list");
        MsgNotify sent = add(prefix + "a", "\"type\":\"user\",\"sendTypes\":[\"WeChat\"]", "u2");
        MsgNotify draft = add(prefix + "b", "\"type\":\"user\",\"sendTypes\":[\"msg\"]", "u2");
        // The notice is marked sent by setting hold directly, so no message is posted to the local
        // server.
        dao.update(MsgNotify.class, org.nutz.dao.Chain.make("hold", true), Cnd.where("id", "=", sent.getId()));
        String path = "/platform/msgNotifyTitle/list/pageData";
        // Drafts, whose hold is false, come before sent notices; a sendTypes filter keeps only the
        // notices sent by that channel.
        assertEquals(List.of(draft.getId(), sent.getId()), column(call("u1", path, "title", prefix), "id"));
        assertEquals(List.of(sent.getId()), column(call("u1", path, "title", prefix, "sendTypes", "WeChat"), "id"));
    }

    @Test
    public void deletesNoticeWithRecipients() throws Exception {
        MsgNotify n = add(unique("del"), "\"type\":\"user\"", "u2", "u3");
        // data is used only to assert that the reply's code is 0.
        data(call("u1", "/platform/msgNotifyTitle/list/doDelete", "TitleId", n.getId()), "");
        assertNull(dao.fetch(MsgNotify.class, n.getId()));
        assertEquals(List.of(), recipients(n.getId()));
    }

    @Test
    public void sentRecordsOfOthersOnlyForSysadmin() throws Exception {
        String title = unique("rec");
        MsgNotify n = add(title, "\"type\":\"user\"", "u2", "u3");
        dao.update(MsgNotify.class, org.nutz.dao.Chain.make("hold", true), Cnd.where("id", "=", n.getId()));
        String path = "/platform/msgNotify/sendList/pageData";
        String[] filter = {"searchName", "mn.title", "searchKeyword", title};
        // u1 sees the records of both recipients, while u3 sees only its own; the test's name ties
        // the wider view to the sysadmin role.
        assertEquals(2, column(call("u1", path, filter), "userId").size());
        assertEquals(List.of("u3"), column(call("u3", path, filter), "userId"));
        // Even though u3's records are limited to its own, the title list offered to u3 still
        // holds the notice.
        List<Map> titles = (List<Map>) data(call("u3", "/platform/msgNotify/sendList/getTitleList"), "");
        assertTrue(titles.stream().anyMatch(t -> title.equals(t.get("title"))));
    }

    @Test
    public void serviceSavesAndEditsWithRecipients() throws Exception {
        // The service is called outside any request, so a Shiro Subject for u1 is built from the
        // webapp's security manager, and each call runs inside it so that ShiroUtil.getUserId
        // returns u1.
        MsgNotifyService service = ioc.getByType(MsgNotifyService.class);
        Subject u1 = new Subject.Builder(WebUtils.getRequiredWebEnvironment(webapp.getServletContext()).getSecurityManager())
                .principals(new SimplePrincipalCollection("u1", "ini")).authenticated(true).buildSubject();
        MsgNotify n = new MsgNotify().setTitle(unique("svc")).setType("user");
        NutMap added = u1.execute(() -> service.addMsgNotify(n, new String[]{"u2", "u3"}));
        assertEquals(List.of("u2", "u3"), added.getList("userIdList", String.class));
        assertEquals(List.of("u1", "u1"), dao.query(MsgNotifyUser.class, Cnd.where("titleId", "=", n.getId())).stream()
                .map(MsgNotifyUser::getSendUser).collect(Collectors.toList()));
        // Switching to type system with module HYXT and role r3 rebuilds the recipients from the
        // role holders, which here is only u4, and null users are accepted.
        NutMap edited = u1.execute(() -> service.editMsgNotify(n.setType("system").setModule(HYXT).setRoleIds(List.of("r3")), null));
        assertEquals(n.getId(), edited.getString("id"));
        assertEquals(List.of("u4"), edited.getList("userIdList", String.class));
        assertEquals(List.of("u4"), recipients(n.getId()));
    }

    @Test
    public void failingActionRepliesWithCodeOne() throws Exception {
        // The JSON "{" cannot be parsed, so the action throws and the @ViReturn wrapper replies
        // with code 1 and the error's message.
        NutMap reply = call("u1", "/platform/msgNotify/send/doAdd", "flag", "false", "msgNotify", "{");
        assertEquals(1, reply.getInt("code"));
        assertTrue(Strings.isNotBlank(reply.getString("msg")));
    }

    @Test
    public void sendsStoredNoticeByEachChannel() throws Exception {
        MsgNotify n = add(unique("send"), "\"type\":\"other\",\"activityGroupId\":\"g1\"");
        // A recipient row with no matching user; the assertions below show it adds no receiver to
        // what is posted.
        dao.insert(new MsgNotifyUser().setTitleId(n.getId()).setUserId("deleted"));
        posts.clear();
        data(call("u1", "/platform/msgNotifyTitle/list/doSend", "id", n.getId(), "sendTypes", "msg,WeChat", "content", "Meet at 3"), "");
        List<Object> tools = new ArrayList<>();
        // One post per channel is expected; the order in which they arrive is not fixed, so the
        // tools are sorted before they are compared.
        for (int i = 0; i < 2; i++) {
            // poll waits up to 10 seconds, because each post reaches the queue on the local
            // server's own thread.
            NutMap post = posts.poll(10, TimeUnit.SECONDS);
            assertEquals("Meet at 3", post.getString("content"));
            assertEquals(Set.of(Map.of("touser", "lisi"), Map.of("touser", "wangwu")), new HashSet<>(post.getList("receivers", Map.class)));
            tools.add(Mapl.cell(post, "tools[0].tool"));
        }
        // msg is posted as tool mobile and WeChat as wechat_enterprise.
        assertEquals(List.of("mobile", "wechat_enterprise"), tools.stream().sorted().collect(Collectors.toList()));
        MsgNotify sent = dao.fetch(MsgNotify.class, n.getId());
        // Sending marks the notice as held and stamps its send time.
        assertTrue(sent.isHold());
        assertTrue(sent.getSendTime() != null);
    }

    @Test
    public void sendsOnlyByKnownChannels() throws Exception {
        posts.clear();
        // flag true saves and sends in one call; the unknown channel fax is dropped, so only the
        // WeChat post arrives.
        call("u1", "/platform/msgNotify/send/doAdd", "flag", "true", "users", "u2",
                "msgNotify", "{\"title\":\"" + unique("chan") + "\",\"content\":\"c\",\"type\":\"user\",\"sendTypes\":[\"WeChat\",\"fax\"]}");
        assertEquals(List.of(Map.of("tool", "wechat_enterprise")), posts.poll(10, TimeUnit.SECONDS).get("tools"));
        // A one-second wait that returns null shows that no second post was made for fax.
        assertNull(posts.poll(1, TimeUnit.SECONDS));
    }
}
