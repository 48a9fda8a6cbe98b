/*
 * Orders SortModel objects by their sort letters. Equal non-null values give 0, "@" goes before
 * and "#" after every other value, and other non-empty values fall back to String.compareTo.
 */
package cn.com.jallatec.xiaoka.util;

import cn.com.jallatec.xiaoka.domain.SortModel;

import java.util.Comparator;

public class SortModelComparator implements Comparator {

    /**
     * 按排序字母比较,"@"排在最前,"#"排在最后,排序字母为空的排在前面
     */
    public int compare(Object lhs, Object rhs) {
        SortModel left = (SortModel) lhs;
        SortModel right = (SortModel) rhs;
        // When left has letters and right has none, ret stays 1, so empty ones sort first.
        int ret = 1;
        if (left.getSortLetters() != null && left.getSortLetters().equals(right.getSortLetters())) {
            ret = 0;
        } else if ("@".equals(left.getSortLetters()) || "#".equals(right.getSortLetters())) {//"@"排在最前,"#"排在最后
            ret = -1;
        } else if ("#".equals(left.getSortLetters()) || "@".equals(right.getSortLetters())) {
            ret = 1;
        } else {

            // Two empty values give 0.
            if(StringUtil.isNotEmpty(left.getSortLetters())){
                // For example "A" against "B" gives a negative result, so "A" sorts first. The
                // branches run in order, so "@" against "#" is settled by the "@" branch and gives
                // -1.
                if(StringUtil.isNotEmpty(right.getSortLetters())){ret = left.getSortLetters().compareTo(right.getSortLetters());}
            }else{
                ret = StringUtil.isNotEmpty(right.getSortLetters()) ? -1 : 0;
            }

        }
        return ret;
    }
	
}
