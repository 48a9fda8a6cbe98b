/*
 * Enumerates three app types by name, with no other data or behaviour.
 */
package cn.com.jallatec.xiaoka.constant;

public enum AppTypeName {
    XIAOKA,
    HUI_TING,//回听
    HUI_LIAO//回撩
}
