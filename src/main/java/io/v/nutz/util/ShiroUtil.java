package io.v.nutz.util;

import org.apache.shiro.SecurityUtils;

public class ShiroUtil {

    /**
     * The id of the signed-in user: accounts are named by their user ids.
     */
    public static String getUserId() {
        return (String) SecurityUtils.getSubject().getPrincipal();
    }

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }
}
