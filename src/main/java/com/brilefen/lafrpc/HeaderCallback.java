/*
 * Two hooks keyed by peer address: one produces a key map, the other returns true to accept a
 * received key map.
 */
package com.brilefen.lafrpc;

import java.util.Map;

public interface HeaderCallback {

    /**
     * 返回自定义的key。用于登录等目的。当然也可以用于其他目的。
     */
    Map<String, Object> make(String address);

    /**
     * 认证。参数是客户端发送来的key，你可以自定义各种逻辑，判断客户端是否有Rpc访问的权限。
     */
    boolean auth(String address, Map<String, Object> key);

}
