/*
 * Serializable wrapper holding one AudiloResult in the result field, which stays null until
 * setResult is called.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

public class MyAudilBean implements Serializable {

    AudiloResult result;

    public AudiloResult getResult() {
        return result;
    }

    public void setResult(AudiloResult result) {
        this.result = result;
    }

}
