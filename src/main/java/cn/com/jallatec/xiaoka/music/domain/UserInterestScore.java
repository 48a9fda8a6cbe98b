/*
 * Holds one category's score along with fields for its share of the total, album counts, a source
 * marker, a random-music flag, a recommendation type, a time value and an AudioBean list. The
 * four-argument constructor fills a missing name from CategoryUtil and keeps the default source
 * "0" unless a non-empty one is given; the three-argument form always passes "0".
 */
package cn.com.jallatec.xiaoka.music.domain;

import cn.com.jallatec.xiaoka.music.utils.CategoryUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserInterestScore implements Serializable{


    /**
     * A fixed serial version keeps serialized instances readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    public String cateId;
    public String categroyName;

    public int score;//category对应的分数
    public double scoreInToalPercent;//分数占总比例
    public int totalAlbums;
    public int listSize;

    public int needAlbums;
    public String categroyFrom = "0";
    public boolean isRandomMusic = false;
    public int recommendByType = 1;

    public long time;

    public List<AudioBean> list = new ArrayList<>();
    public UserInterestScore() {
    }

    public UserInterestScore(String cateId, String categroyName, int score, String categroyFrom) {
        this.cateId = cateId;
        if (StringUtil.isEmpty(categroyName)) {
            // fall back to the name of the known category with this id
            CategoryInfo categoryInfo = CategoryUtil.findCategory(cateId);
            // If findCategory returns null, categroyName stays null.
            if (categoryInfo != null) {
                this.categroyName = categoryInfo.categroyName;
            }
        } else {
            this.categroyName = categroyName;
        }
        this.score = score;
        // Only a value StringUtil.isNotEmpty accepts replaces the default; for example, passing
        // "2" stores "2", otherwise "0" stays.
        if (StringUtil.isNotEmpty(categroyFrom)) {
            this.categroyFrom = categroyFrom;
        }
    }
    public UserInterestScore(String cateId, String categroyName, int score) {
        this(cateId, categroyName, score, "0");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserInterestScore{");
        sb.append("cateId='").append(cateId).append('\'');
        sb.append(", categroyName='").append(categroyName).append('\'');
        sb.append(", score=").append(score);
        sb.append(", scoreInToalPercent=").append(scoreInToalPercent);
        sb.append(", totalAlbums=").append(totalAlbums);
        sb.append(", needAlbums=").append(needAlbums);
        sb.append(", categroyFrom='").append(categroyFrom).append('\'');
        sb.append(", isRandomMusic=").append(isRandomMusic);
        sb.append(", time=").append(time);
        // listSize and recommendByType are left out, and list prints every AudioBean it holds.
        sb.append(", list=").append(list);
        sb.append('}');
        return sb.toString();
    }
}
