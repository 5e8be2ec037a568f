/*
 * Stand-in for the licence service's Retrofit API; the demo only holds a reference to it.
 */
package com.baidu.cloud.license.api;

public interface ApiService {
}
