package io.v.nutz.service;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * The platform's service for background work; the notice module only injects it.
 */
@IocBean
public class AsyncService {
}
