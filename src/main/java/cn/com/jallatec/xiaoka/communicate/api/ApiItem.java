/*
 * Lists the API entries, each pairing a display title with the ApiTag it belongs to, which
 * getTitle and getTag return. All five entries use FindUserApi.
 */
package cn.com.jallatec.xiaoka.communicate.api;

public enum ApiItem {
    Add_Contact_Requests_list("Add Contact Requests List", ApiBundleField.ApiTag.FindUserApi),
    SearchByNum_Server("Search by Phone Number (Server)", ApiBundleField.ApiTag.FindUserApi),
    SearchByPin("Search by Pin", ApiBundleField.ApiTag.FindUserApi),
    SearchByRecommendation("Search by Recommendation", ApiBundleField.ApiTag.FindUserApi),
    SearchByLocation("Search by Location", ApiBundleField.ApiTag.FindUserApi);

    String title;
    ApiBundleField.ApiTag apiTag;

    ApiItem(String title, ApiBundleField.ApiTag apiTag){
        this.title = title;
        this.apiTag = apiTag;
    }

    public String getTitle() {
        return title;
    }

    public ApiBundleField.ApiTag getTag() {
        return apiTag;
    }
}
