package cn.com.jallatec.xiaoka.communicate.utils;

import cn.com.jallatec.xiaoka.communicate.Bean.BitmapBean;

import com.m800.sdk.contact.IM800UserProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录数据模版
 */

public class ContactData {

    //头像color序列
    private List<BitmapBean> bitmaps = new ArrayList<>();

    //联系人列表
    private List<IM800UserProfile> profiles = new ArrayList<>();

    //标签
    private String label = new String();

}
