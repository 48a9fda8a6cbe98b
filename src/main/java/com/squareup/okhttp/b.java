/*
 * Declares two methods that each map a Proxy and a w response to a u_2.
 */
package com.squareup.okhttp;

import java.net.Proxy;
import java.net.UnknownHostException;

public interface b {

  u_2 a(Proxy proxy, w response) throws UnknownHostException;

  u_2 b(Proxy proxy, w response) throws UnknownHostException;
}
