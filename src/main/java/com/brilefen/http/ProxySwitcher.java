package com.brilefen.http;

import com.brilefen.utils.Url;

import java.net.Proxy;

/**
 * 代理切换器，通过这个接口为要访问的URL选择一个合适的代理。
 */
public interface ProxySwitcher {

    /**
     * 选择一个http代理来访问给定的URL
     * 
     * @param url 要访问的URL
     * @return 一个代理
     */
    public Proxy selectHttpProxy(Url url);

}
