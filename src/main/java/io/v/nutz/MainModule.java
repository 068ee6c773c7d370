package io.v.nutz;

import org.beetl.ext.nutz.BeetlViewMaker;
import org.nutz.mvc.annotation.IocBy;
import org.nutz.mvc.annotation.Modules;
import org.nutz.mvc.annotation.SetupBy;
import org.nutz.mvc.annotation.Views;

/**
 * Main module: controllers and beans are found under io.v.nutz, the data source and dao come from
 * ioc/app.js, and the screens are Beetl views under WEB-INF. The Shiro annotations of the
 * controllers are checked by nutz-integration-shiro's NutShiroProcessor, which Nutz's default action
 * chain takes when it is on the classpath.
 */
@Modules(scanPackage = true)
@IocBy(args = {"*js", "ioc/", "*anno", "io.v.nutz"})
@SetupBy(MainSetup.class)
@Views(BeetlViewMaker.class)
public class MainModule {
}
