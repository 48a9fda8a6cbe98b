/*
 * Has no fields; it is passed to callbacks that need a response object but no data.
 */
package com.m800.phoneverification.impl.response;

public class EmptyResponse {

}
