// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
