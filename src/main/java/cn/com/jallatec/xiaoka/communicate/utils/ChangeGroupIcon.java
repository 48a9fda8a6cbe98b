package cn.com.jallatec.xiaoka.communicate.utils;

/**
 * Held by the group menu (AddPopWindow) for changing a group's picture. The menu only creates it;
 * no member of it is called.
 */
public class ChangeGroupIcon {
}
