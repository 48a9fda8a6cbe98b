/*
 * Serializable wrapper around a single MyResult, exposed both as a public field and through its
 * accessors.
 */
package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;

public class SearchResultBean  implements Serializable{

    public MyResult result;

    public MyResult getResult() {
        return result;
    }

    public void setResult(MyResult result) {
        this.result = result;
    }

}
