/*
 * Empty deprecated class with no fields or methods, so it carries no behavior.
 */
package cn.com.jallatec.xiaoka.music.utils;

@Deprecated
public class PlayerHelper {
}
