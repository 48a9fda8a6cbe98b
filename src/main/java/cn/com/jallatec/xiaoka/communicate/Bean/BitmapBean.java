package cn.com.jallatec.xiaoka.communicate.Bean;

/**
 * A contact header colour of the address book template.
 */
public class BitmapBean {
}
