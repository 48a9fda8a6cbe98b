/*
 * Orders SortModel items by their sort letters: "@" first, "#" last, blank letters before other
 * letters, and all other letters by String.compareTo.
 */
package cn.com.jallatec.xiaoka.util;

import cn.com.jallatec.xiaoka.domain.SortModel;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortModel> {
    @Override
    public int compare(SortModel o1, SortModel o2) {

        // Equal non-null letters, including two "@" or two "#", compare as equal before any
        // special case.
        if (o1.getSortLetters() != null && o1.getSortLetters().equals(o2.getSortLetters())) {
            return 0;
        }
        if ("@".equals(o1.getSortLetters())|| "#".equals(o2.getSortLetters())){
            return -1;
        } else if ("#".equals(o1.getSortLetters())	|| "@".equals(o2.getSortLetters())){
            return 1;
        }else if(StringUtil.isNotBlank(o1.getSortLetters())){
            if(StringUtil.isNotBlank(o2.getSortLetters())) {
                return o1.getSortLetters().compareTo(o2.getSortLetters());
            }else{
                // A non-blank o1 against a blank o2 returns 1, so blanks sort first.
                return 1;
            }
        }
        return StringUtil.isNotBlank(o2.getSortLetters()) ? -1 : 0;
    }
}
