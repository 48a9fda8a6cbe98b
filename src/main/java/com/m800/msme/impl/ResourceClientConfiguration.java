/*
 * Server configuration backed by a native resource created from an empty string map. Each getter
 * and setter forwards straight to one field of that resource, so nothing is cached on the Java
 * side. The host is set through setName, the path is stored as the resource's protocol, the scheme
 * as its type and the token as its priority. getResource exposes the same native object to the
 * package and to subclasses.
 */
package com.m800.msme.impl;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.jni.MSMEClientResource;
import com.m800.msme.jni.StringMap;

public class ResourceClientConfiguration extends M800ClientConfiguration.ServerConfig {

	private final MSMEClientResource resource;
	
	public ResourceClientConfiguration() {
		resource = MSMEClientResource.createResource(new StringMap()); 
	}
	
	protected MSMEClientResource getResource() {
		return resource;
	}

	@Override
	public String getHost() {
		return resource.host();
	}

	@Override
	public void setName(String name) {
		resource.setHost(name);
	}

	@Override
	public int getPort() {
		return resource.port();
	}

	@Override
	public void setPort(int port) {
		resource.setPort(port);

	}

	@Override
	public String getScheme() {
		return resource.type();
	}

	@Override
	public void setScheme(String scheme) {
		resource.setType(scheme);

	}

	@Override
	public String getPath() {
		return resource.protocol();
	}

	@Override
	public void setPath(String protocol) {
		resource.setProtocol(protocol);
	}

	@Override
	public String getToken() {
		return resource.priority();
	}

	@Override
	public void setToken(String token) {
		resource.setPriority(token);
	}

}
