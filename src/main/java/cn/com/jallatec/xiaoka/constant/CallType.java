package cn.com.jallatec.xiaoka.constant;

public enum CallType {
    TELEPHONE,//电话类型
    M800,//800类型
    OTHER,//其他类型
}
