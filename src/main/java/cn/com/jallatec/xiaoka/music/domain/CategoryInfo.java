/*
 * Describes one category by id, name, cover, source marker and position, adding these to the
 * fields inherited from PageInfo.
 */
package cn.com.jallatec.xiaoka.music.domain;

public class CategoryInfo extends PageInfo {

    public String categroyName;
    public String categroyId;
    public String categroyCover;

    public String categoryFrom = "0";

    public int position;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CategoryInfo{");
        sb.append("categroyName='").append(categroyName).append('\'');
        sb.append(", categroyId='").append(categroyId).append('\'');
        sb.append(", categroyCover='").append(categroyCover).append('\'');
        sb.append(", categoryFrom='").append(categoryFrom).append('\'');
        // position is not printed; PageInfo's toString text is appended after the closing brace.
        sb.append('}');
        sb.append(super.toString());
        return sb.toString();
    }
}
