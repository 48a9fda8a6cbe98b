package cn.com.jallatec.xiaoka.util;

import cn.com.jallatec.xiaoka.domain.SortModel;

import java.util.Comparator;

public class SortModelComparator implements Comparator {

    /**
     * 按排序字母比较,"@"排在最前,"#"排在最后,排序字母为空的排在前面
     */
    public int compare(Object oo, Object ot) {
        SortModel o = (SortModel) oo;
        SortModel t = (SortModel) ot;
        // When o has letters and t has none, ret stays 1, so empty ones sort first.
        int ret = 1;
        if (o.getSortLetters() != null && o.getSortLetters().equals(t.getSortLetters())) {
            ret = 0;
        } else if ("@".equals(o.getSortLetters()) || "#".equals(t.getSortLetters())) {//"@"排在最前,"#"排在最后
            ret = -1;
        } else if ("#".equals(o.getSortLetters()) || "@".equals(t.getSortLetters())) {
            ret = 1;
        } else {

            // Two empty values give 0.
            if(StringUtil.isNotEmpty(o.getSortLetters())){
                if(StringUtil.isNotEmpty(t.getSortLetters())){ret = o.getSortLetters().compareTo(t.getSortLetters());}
            }else{
                ret = StringUtil.isNotEmpty(t.getSortLetters()) ? -1 : 0;
            }

        }
        return ret;
    }
	
}
