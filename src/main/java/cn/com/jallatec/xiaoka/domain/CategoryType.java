package cn.com.jallatec.xiaoka.domain;

import java.io.Serializable;
import java.util.List;

/**
 * The category results of a search: result.list collects the items found.
 */
public class CategoryType implements Serializable {
    public Result result;

    public static class Result implements Serializable {
        public List<CategoryContents> list;
    }
}
