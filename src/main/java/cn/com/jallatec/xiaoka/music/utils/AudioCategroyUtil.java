/*
 * Keeps two index-aligned pairs of category tables, radio ids with radio names and music ids with
 * music names, which start from built-in values and can be replaced all at once by
 * reqServerCategroy from a downloaded JSON list. Every other static method reads these four
 * arrays: some copy them into lists, some look a category up by id or by name, and others tag an
 * interest score, count entries or pick a random subset. Index i of an id array always belongs
 * with index i of the name array of the same kind. Throughout, categoryFrom is "0" for radio
 * entries and "1" for music entries. The by-id and by-name lookups search radio before music, so a
 * value found in both tables resolves to radio.
 */
package cn.com.jallatec.xiaoka.music.utils;

import cn.com.jallatec.xiaoka.domain.CategoryJson;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.music.domain.UserInterestScore;
import cn.com.jallatec.xiaoka.util.GsonUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.OkHttpUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 音乐电台分类管理
 */
public class AudioCategroyUtil {

    /**
     * Only static members are used, so no instances are created.
     */
    private AudioCategroyUtil() {
    }


    // 本地预置数据
    private static String radio_cate_id[] = new String[]{
            // 考拉
            "1750", "1751", "1752", "1753", "1754", "1755", "1760",
            "1764", "1765", "1766", "1767"
    };

    private static String radio_cate_name[] = new String[]{
            "新闻", "科技", "汽车", "财经", "体育", "军事", "脱口秀",
            "吐槽评论", "段子", "小说", "相声评书"
    };

    /**
     * Built-in music category ids, paired by index with music_cate_name.
     */
    private static String music_cate_id[] = new String[]{
            // 酷我
            "167", "168", "173", "170", "169", "88079", "88081", "88089", "88085",
            "88078", "88091"
    };

    private static String music_cate_name[] = new String[]{
            "流行", "摇滚", "民谣", "布鲁斯", "嘻哈", "劲爆", "经典老歌", "中国风", "纯音乐", "网络歌曲", "影视歌曲"
    };

    /**
     * 从服务器获取分类，成功时替换本地预置数据
     */
    public static void reqServerCategroy() {
        // Any exception raised while fetching or walking the list is logged, and the tables keep
        // their earlier values because they are only assigned at the end.
        try {
            String response = OkHttpUtil.getForm("http://api.vendor.example/static/categroys.json", null);
            if (StringUtil.isNotBlank(response)) {
                CategoryJson categoryJson = GsonUtil.fromJson(response, CategoryJson.class);
                // A missing or empty top-level list leaves the tables unchanged.
                if (categoryJson != null && categoryJson.getList() != null && categoryJson.getList().size() > 0) {
                    List<String> radioName = new ArrayList<String>();
                    List<String> radioId = new ArrayList<String>();
                    List<String> musicName = new ArrayList<String>();
                    List<String> musicId = new ArrayList<String>();
                    // Flattens the children of every group into four lists and sends each child to
                    // radio or music by its type; children of any other type are dropped. Id and
                    // name are always added together, so the lists stay index-aligned.
                    for (int i = 0; i < categoryJson.getList().size(); i++) {
                        CategoryJson.ListBean list = categoryJson.getList().get(i);
                        if (list != null) {
                            List<CategoryJson.ListBean.ChildrenBean> categroyList = list.getChildren();
                            if (categroyList != null && categroyList.size() > 0) {
                                for (int j = 0; j < categroyList.size(); j++) {
                                    CategoryJson.ListBean.ChildrenBean categroy = categroyList.get(j);
                                    if (categroy != null) {
                                        if ("0".equals(categroy.getType())) {// 0=电台
                                            radioId.add(categroy.getCatId().trim());
                                            radioName.add(categroy.getName().trim());
                                        } else if ("1".equals(categroy.getType())) {// 1=音乐
                                            musicId.add(categroy.getCatId().trim());
                                            musicName.add(categroy.getName().trim());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    LogUtils.debug("电台兴趣分类：" + radioId + "\n" + radioName);
                    LogUtils.debug("音乐兴趣分类：" + musicId + "\n" + musicName);

                    // The four arrays are replaced only when both kinds got at least one entry.
                    // For example, a response with 5 radio children and 0 music children changes
                    // nothing.
                    if (radioName.size() > 0 && radioId.size() > 0 && musicName.size() > 0 && musicId.size() > 0) {
                        radio_cate_id = radioId.toArray(new String[radioId.size()]);
                        radio_cate_name = radioName.toArray(new String[radioName.size()]);
                        music_cate_id = musicId.toArray(new String[musicId.size()]);
                        music_cate_name = musicName.toArray(new String[musicName.size()]);
                    }
                    LogUtils.debug("电台兴趣分类：" + radioId + "\n" + radioName);
                    LogUtils.debug("音乐兴趣分类：" + musicId + "\n" + musicName);
                }
            }
        } catch (Exception e) {
            LogUtils.logError("请求AudioCategroyUtil.reqServerCategroy出错", e);
        }
    }


    /**
     * Returns the live array rather than a copy, so writing into it changes the shared table.
     */
    public static String[] getRadioCateNameArray() {
        return radio_cate_name;
    }

    public static String[] getMusicCateNameArray() {
        return music_cate_name;
    }


    /**
     * 电台ID
     */
    public static String[] getBrocastId() {
        return radio_cate_id;
    }

    /**
     * 音乐ID
     */
    public static String[] getMusicId() {
        return music_cate_id;
    }


    /**
     * Copies the current radio ids into a new list that callers may change freely; the list is
     * empty when the table is empty.
     */
    public static List<String> getBrocastIdList() {
        List<String> list = new ArrayList<>();
        if (radio_cate_id != null && radio_cate_id.length > 0) {
            for (String categroyId : radio_cate_id) {
                list.add(categroyId);
            }
        }
        LogUtils.debug("getBrocastIdList size=" + list.size());
        return list;
    }

    /**
     * Copies the current music ids into a new modifiable list in the same way.
     */
    public static List<String> getMusicIdList() {
        List<String> list = new ArrayList<>();
        if (music_cate_id != null && music_cate_id.length > 0) {
            for (String categroyId : music_cate_id) {
                list.add(categroyId);
            }
        }
        LogUtils.debug("getMusicIdList size=" + list.size());
        return list;
    }


    /**
     * Linear search of the radio ids first, then the music ids only if radio had no match. A hit
     * fills the id, the source "0" or "1", the index within that table, and the name at the same
     * index when the name array is long enough. Returns null for a blank id or no match. Example
     * with the built-in tables: "168" is not a radio id, matches music index 1 and yields 摇滚 with
     * source "1".
     */
    public static CategoryInfo getAudioCategoryByCatId(String categroyId) {
        CategoryInfo audioCategory = null;
        int position = -1;
        if (!StringUtil.isBlank(categroyId)) {
            if (radio_cate_id.length > 0) {
                for (int i = 0; i < radio_cate_id.length; i++) {
                    if (categroyId.equals(radio_cate_id[i])) {
                        position = i;
                        LogUtils.debug("电台cateId position=" + position);
                        break;
                    }
                }
                if (position != -1) {
                    audioCategory = new CategoryInfo();
                    audioCategory.categroyId = categroyId;
                    audioCategory.categoryFrom = "0";
                    audioCategory.position = position;
                    if (radio_cate_name.length > 0 && position < radio_cate_name.length) {
                        audioCategory.categroyName = radio_cate_name[position];
                    }
                }
            }

            if (position == -1) {
                if (music_cate_id.length > 0) {
                    for (int i = 0; i < music_cate_id.length; i++) {
                        if (categroyId.equals(music_cate_id[i])) {
                            position = i;
                            LogUtils.debug("音乐cateId position=" + position);
                            break;
                        }
                    }
                    if (position != -1) {
                        audioCategory = new CategoryInfo();
                        audioCategory.categroyId = categroyId;
                        audioCategory.categoryFrom = "1";
                        audioCategory.position = position;
                        if (music_cate_name.length > 0 && position < music_cate_name.length) {
                            audioCategory.categroyName = music_cate_name[position];
                        }
                    }
                }
            }
        }
        return audioCategory;
    }

    /**
     * Reverse of getAudioCategoryByCatId. It trims the name, matches it exactly against the radio
     * names and then the music names, and takes the id from the same index. Example with the
     * built-in tables: 体育 is radio index 4, which gives id "1754" and source "0".
     */
    public static CategoryInfo getCatIdByName(String categroyName) {
        CategoryInfo audioCategory = null;
        int position = -1;
        if (!StringUtil.isBlank(categroyName)) {
            categroyName = categroyName.trim();
            if (radio_cate_name.length > 0) {
                for (int i = 0; i < radio_cate_name.length; i++) {
                    if (categroyName.equals(radio_cate_name[i])) {
                        position = i;
                        LogUtils.debug("电台cateId position=" + position);
                        break;
                    }
                }
                if (position != -1) {
                    audioCategory = new CategoryInfo();
                    audioCategory.categroyName = categroyName;
                    audioCategory.categoryFrom = "0";
                    audioCategory.position = position;
                    if (radio_cate_id.length > 0 && position < radio_cate_id.length) {
                        audioCategory.categroyId = radio_cate_id[position];
                    }
                }
            }

            if (position == -1) {
                if (music_cate_name.length > 0) {
                    for (int i = 0; i < music_cate_name.length; i++) {
                        if (categroyName.equals(music_cate_name[i])) {
                            position = i;
                            LogUtils.debug("音乐cateId position=" + position);
                            break;
                        }
                    }
                    if (position != -1) {
                        audioCategory = new CategoryInfo();
                        audioCategory.categroyName = categroyName;
                        audioCategory.categoryFrom = "1";
                        audioCategory.position = position;
                        if (music_cate_id.length > 0 && position < music_cate_id.length) {
                            audioCategory.categroyId = music_cate_id[position];
                        }
                    }
                }
            }
        }
        return audioCategory;
    }


    /**
     * Null scores and blank ids are left untouched. Any other id is tagged "0" only if it appears
     * in the radio table, so an id found in neither table is still tagged "1".
     */
    public static void formatCategoryIdFrom(UserInterestScore interestScore) {
        if (interestScore == null || StringUtil.isBlank(interestScore.cateId)) {
            return;
        }

        boolean isKaola = false;

        for (String cateId : radio_cate_id) {
            if (interestScore.cateId.equals(cateId)) {
                isKaola = true;
                break;
            }
        }

        if (isKaola) {
            interestScore.categroyFrom = "0";
        } else {
            interestScore.categroyFrom = "1";
        }
    }

    /**
     * Radio count plus music count, which is 11 + 11 = 22 with the built-in tables.
     */
    public static int getTotalCategroys() {
        int total = getTotalKaolaCategroys();
        LogUtils.debug("total=" + total);
        total += getTotalKuwoCategroys();
        LogUtils.debug("total=" + total);
        return total;
    }

    /**
     * 酷我总数
     */
    public static int getTotalKuwoCategroys() {
        if (music_cate_id != null && music_cate_id.length != 0) {
            return music_cate_id.length;
        }
        return 0;
    }

    /**
     * 考拉总数
     */
    public static int getTotalKaolaCategroys() {
        if (radio_cate_id != null && radio_cate_id.length != 0) {
            return radio_cate_id.length;
        }
        return 0;
    }

    /**
     * 随机返回分类
     */
    public static List<CategoryInfo> getRandomCategroys(int getNums) {
        // getNums of zero or less gives an empty list. getNums at or above the total gives every
        // radio entry and then every music entry, in table order. Otherwise the two tables are
        // treated as one index range 0..total-1 with radio first, and getNums distinct indices are
        // drawn. position is not filled in on either path.
        LogUtils.debug("[AudioCategroyUtil.getRandomCategroys] getNums=" + getNums);
        List<CategoryInfo> categoryInfoList = new ArrayList<>();
        if (getNums <= 0) {
            LogUtils.error("getNums不合法");
            return categoryInfoList;
        }

        int totalCategroys = getTotalCategroys();
        LogUtils.debug("totalCategroys=" + totalCategroys);
        if (getNums >= totalCategroys) {
            LogUtils.error("total超过总数，取总数");
            for (int i = 0; i < radio_cate_id.length; i++) {
                CategoryInfo categoryInfo = new CategoryInfo();
                categoryInfo.categroyId = radio_cate_id[i];
                categoryInfo.categroyName = radio_cate_name[i];
                categoryInfo.categoryFrom = "0";
                categoryInfoList.add(categoryInfo);
            }

            for (int i = 0; i < music_cate_id.length; i++) {
                CategoryInfo categoryInfo = new CategoryInfo();
                categoryInfo.categroyId = music_cate_id[i];
                categoryInfo.categroyName = music_cate_name[i];
                categoryInfo.categoryFrom = "1";
                categoryInfoList.add(categoryInfo);
            }
        } else {
            LogUtils.debug("random categroys");
            int totalKaolaCategros = getTotalKaolaCategroys();
            // 随机获取下标
            Random random = new Random();
            // One flag per combined index. Redrawing until an unused index comes up keeps every
            // result distinct, and the loop ends because getNums < total always leaves a free
            // index.
            boolean[] usedCateid = new boolean[totalCategroys];
            for (int i = 0; i < getNums; i++) {
                int position = -1;
                do {
                    position = random.nextInt(totalCategroys);
                } while (usedCateid[position]);
                usedCateid[position] = true;
                CategoryInfo categoryInfo = new CategoryInfo();

                // Indices past the radio count map into the music table. For example, with 11
                // radio entries, index 13 becomes music index 2, which is id "173".
                if (position >= totalKaolaCategros) {// 酷我
                    categoryInfo.categroyId = music_cate_id[position - totalKaolaCategros];
                    categoryInfo.categroyName = music_cate_name[position - totalKaolaCategros];
                    categoryInfo.categoryFrom = "1";
                } else {// 考拉
                    categoryInfo.categroyId = radio_cate_id[position];
                    categoryInfo.categroyName = radio_cate_name[position];
                    categoryInfo.categoryFrom = "0";
                }
                categoryInfoList.add(categoryInfo);
            }
        }
        return categoryInfoList;
    }

    /**
     * Builds one entry per radio id, with its table index as position and source "0"; each name is
     * read at the same index as its id.
     */
    public static List<CategoryInfo> getRadioCategroys() {
        List<CategoryInfo> categoryInfoList = new ArrayList<>();
        if (radio_cate_id != null && radio_cate_id.length > 0) {
            for (int i = 0; i < radio_cate_id.length; i++) {
                CategoryInfo categoryInfo = new CategoryInfo();
                categoryInfo.categroyId = radio_cate_id[i];
                categoryInfo.categroyName = radio_cate_name[i];
                categoryInfo.position = i;
                categoryInfo.categoryFrom = "0";
                categoryInfoList.add(categoryInfo);
            }
        }
        LogUtils.debug("[AudioCategroyUtil.getRadioCategroys] categoryInfoList=" + categoryInfoList);
        return categoryInfoList;
    }

    /**
     * Same as getRadioCategroys, but for the music tables and with source "1".
     */
    public static List<CategoryInfo> getMusicCategroys() {
        List<CategoryInfo> categoryInfoList = new ArrayList<>();
        if (music_cate_id != null && music_cate_id.length > 0) {
            for (int i = 0; i < music_cate_id.length; i++) {
                CategoryInfo categoryInfo = new CategoryInfo();
                categoryInfo.categroyId = music_cate_id[i];
                categoryInfo.categroyName = music_cate_name[i];
                categoryInfo.position = i;
                categoryInfo.categoryFrom = "1";
                categoryInfoList.add(categoryInfo);
            }
        }
        LogUtils.debug("[AudioCategroyUtil.getMusicCategroys] categoryInfoList=" + categoryInfoList);
        return categoryInfoList;
    }

}
