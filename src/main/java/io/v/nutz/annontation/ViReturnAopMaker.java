/*
 * Wraps each method marked @ViReturn in a single interceptor, so every JSON action replies in one
 * shape: a success envelope around the return, or a failure envelope with the error's message.
 */
package io.v.nutz.annontation;

import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;

@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {
    private static final Log log = Logs.get();

    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return List.of(chain -> {
            try {
                chain.doChain();
                chain.setReturnValue(NutMap.NEW().setv("code", 0).setv("msg", "ok").setv("data", chain.getReturn()));
            } catch (Throwable e) {
                log.warn(method.getName() + " failed", e);
                chain.setReturnValue(NutMap.NEW().setv("code", 1).setv("msg", e.getMessage()));
            }
        });
    }
}
