/*
 * Holds the server endpoint strings the app calls, grouped by service: chat records, relations and
 * keys; map addresses and searches; audio interests, collections, history and radar; eggs and red
 * packets; and user account, profile and settings. Each field is resolved once during class
 * initialization by ConfigSwitch.select. While that switch is on, every value is the first
 * argument. The choice is read only at initialization, so the values never change afterwards.
 */
package cn.com.jallatec.xiaoka.constant;

public class UrlConstants {

    /**
     * Chat record add, query and delete; the delete path ends in .do while the other two use
     * .json, so keep each suffix when editing.
     */
    public static final String imChatRecordAddUrl = ConfigSwitch.select("http://im.carlink.example/imChatRecord/add.json", "");
    public static final String imChatRecordQueryUrl = ConfigSwitch.select("http://im.carlink.example/imChatRecord/query.json", "");
    public static final String imChatRecordDeleteUrl = ConfigSwitch.select("http://im.carlink.example/imChatRecord/delete.do", "");

    /**
     * Four relation endpoints, send, accept, refuse and get, all under the same path prefix.
     */
    public static final String relationSendUrl = ConfigSwitch.select("http://im.carlink.example/relations/send.json", "");
    public static final String relationAcceptUrl = ConfigSwitch.select("http://im.carlink.example/relations/accept.json", "");
    public static final String relationRefuseUrl = ConfigSwitch.select("http://im.carlink.example/relations/refuse.json", "");
    public static final String relationGetUrl = ConfigSwitch.select("http://im.carlink.example/relations/get.json", "");

    /**
     * A single endpoint for saving a contact node, on the same host as the chat endpoints.
     */
    public static final String contactNodeSaveUrl = ConfigSwitch.select("http://im.carlink.example/contactNode/save.json", "");

    /**
     * Key lookups are split by scope, one per person and one per group, and both are .do paths.
     */
    public static final String personDeskeyGetUrl = ConfigSwitch.select("http://im.carlink.example/deskey/person/get.do", "");
    public static final String groupDeskeyGetUrl = ConfigSwitch.select("http://im.carlink.example/deskey/group/get.do", "");
    //im END



    public static final String commitAppGeoUrl = ConfigSwitch.select("http://map.carlink.example/gisapp/commitAppGeo.do", "");
    /**
     * Together with the geo commit URL above, these form add/get pairs for addresses and searches
     * on the map host.
     */
    public static final String userAddrAddUrl = ConfigSwitch.select("http://map.carlink.example/useraddr/add.json", "");
    public static final String userAddrGetUrl = ConfigSwitch.select("http://map.carlink.example/useraddr/get.json", "");
    public static final String gpsSearchAddUrl = ConfigSwitch.select("http://map.carlink.example/gps/search/add.json", "");
    public static final String gpsSearchGetUrl = ConfigSwitch.select("http://map.carlink.example/gps/search/get.json", "");
    //map模块 END


    public static final String userInterestSetUrl = ConfigSwitch.select("http://audio.carlink.example/userinterest/set.json","");
    /**
     * Interest read and score lookups, paired with the set endpoint above.
     */
    public static final String userInterestGetUrl = ConfigSwitch.select("http://audio.carlink.example/userinterest/get.json","");
    public static final String userInterestScoreUrl = ConfigSwitch.select("http://audio.carlink.example/userinterest/getscore.json","");


    /**
     * Collection writes: single add, batch add, remove and check. The matching read endpoint is
     * declared further down, next to the history deletes.
     */
    public static final String playCollectionAddUrl = ConfigSwitch.select("http://audio.carlink.example/playcollection/add.json", "");
    public static final String playCollectionAddBatchUrl = ConfigSwitch.select("http://audio.carlink.example/playcollection/addbatch.json", "");
    public static final String playCollectionRemoveUrl = ConfigSwitch.select("http://audio.carlink.example/playcollection/remove.json", "");
    public static final String playCollectionCheckUrl = ConfigSwitch.select("http://audio.carlink.example/playcollection/check.json", "");

    /**
     * History writes come in single and batch form, like the collection ones, plus a read.
     */
    public static final String playHistoryAddUrl = ConfigSwitch.select("http://audio.carlink.example/playhistory/add.json", "");
    public static final String playHistoryAddBatchUrl = ConfigSwitch.select("http://audio.carlink.example/playhistory/addbatch.json", "");
    public static final String playHistoryGetUrl = ConfigSwitch.select("http://audio.carlink.example/playhistory/get.json", "");

    /**
     * Search records have two removal endpoints, remove and removeone, next to the add endpoint.
     */
    public static final String userSearchAddUrl = ConfigSwitch.select("http://audio.carlink.example/usersearch/add.json", "");
    public static final String userSearchRemoveUrl = ConfigSwitch.select("http://audio.carlink.example/usersearch/remove.json", "");
    public static final String userSearchRemoveOneUrl = ConfigSwitch.select("http://audio.carlink.example/usersearch/removeone.json", "");


    /**
     * Nearby users and the radar list and delete share one path prefix and all use .do.
     */
    public static final String nearbyUsersUrl = ConfigSwitch.select("http://audio.carlink.example/musicapp/getNearbyUsers.do", "");
    public static final String myMusicRadarListUrl = ConfigSwitch.select("http://audio.carlink.example/musicapp/getMyMusicradarList.do", "");
    public static final String deleteMyRadarUrl = ConfigSwitch.select("http://audio.carlink.example/musicapp/deleteMyradar.do", "");


    /**
     * Collection read and the two history deletions (all, or single) sit here, apart from their
     * write counterparts above.
     */
    public static final String playCollectionGetUrl = ConfigSwitch.select("http://audio.carlink.example/playcollection/get.json", "");
    public static final String playHistoryDelAllUrl = ConfigSwitch.select("http://audio.carlink.example/playhistory/delAll.do", "");
    public static final String playHistoryRemoveUrl = ConfigSwitch.select("http://audio.carlink.example/playhistory/remove.do", "");

    /**
     * Seven egg endpoints: commit, position lookup, the two own-list queries, detail, and deletion
     * of committed or received eggs.
     */
    public static final String commitEggsUrl = ConfigSwitch.select("http://map.carlink.example/eggs/eggsapp/commitEggs.do", "");
    public static final String positionEggUrl = ConfigSwitch.select("http://map.carlink.example/eggs/eggsapp/getPositionEgg.do", "");
    public static final String queryMyCommitEggsUrl = ConfigSwitch.select("http://map.carlink.example/eggs/eggsapp/queryMyCommitEggs.do", "");
    public static final String queryMyGettedEggsUrl = ConfigSwitch.select("http://map.carlink.example/eggs/eggsapp/queryMyGettedEggsList.do", "");
    public static final String eggDetailInfoUrl = ConfigSwitch.select("http://map.carlink.example/eggs/eggsapp/getEggDetailInfo.do", "");
    public static final String delCommittedEggUrl = ConfigSwitch.select("http://map.carlink.example/eggs/eggsapp/delCommittedEgg.do", "");
    public static final String delGettedEggUrl = ConfigSwitch.select("http://map.carlink.example/eggs/eggsapp/delGettedEgg.do", "");


    /**
     * Red packet accept, get, get-all and remove; the first two are .do paths and the last two are
     * .json.
     */
    public static final String redPacketAcceptUrl = ConfigSwitch.select("http://map.carlink.example/redpacket/encrypt/repacket/accept.do", "");
    public static final String redPacketGetUrl = ConfigSwitch.select("http://map.carlink.example/redpacket/encrypt/repacket/get.do", "");
    public static final String redPacketGetAllUrl = ConfigSwitch.select("http://map.carlink.example/redpacket/encrypt/redpacket/getAll.json", "");
    public static final String redPacketRemoveUrl = ConfigSwitch.select("http://map.carlink.example/redpacket/encrypt/redpacket/remove.json", "");

    /**
     * Account lifecycle: register, login, associated login, check, password change and logout.
     */
    public static final String registerUrl = ConfigSwitch.select("http://i.carlink.example/user/register.json", "");
    public static final String loginUrl = ConfigSwitch.select("http://i.carlink.example/user/login.json", "");
    public static final String associatedLoginUrl = ConfigSwitch.select("http://i.carlink.example/user/associatedLogin.json", "");
    public static final String userCheckUrl = ConfigSwitch.select("http://i.carlink.example/user/check.json", "");
    public static final String alterPasswordUrl = ConfigSwitch.select("http://i.carlink.example/user/alterPassword.json", "");
    public static final String logoutUrl = ConfigSwitch.select("http://i.carlink.example/user/logout.json", "");

    /**
     * Profile read, a second read variant and write.
     */
    public static final String userInfoGetUrl = ConfigSwitch.select("http://i.carlink.example/userinfo/get.json", "");
    public static final String userInfoOriginalUrl = ConfigSwitch.select("http://i.carlink.example/userinfo/getOriginal.json", "");
    public static final String userInfoSetUrl = ConfigSwitch.select("http://i.carlink.example/userinfo/set.json", "");

    /**
     * Only an add endpoint exists for teases.
     */
    public static final String userTeaseAddUrl = ConfigSwitch.select("http://i.carlink.example/usertease/add.json", "");

    /**
     * Settings are written and read through a set/get pair.
     */
    public static final String settingSetUrl = ConfigSwitch.select("http://i.carlink.example/setting/set.json", "");
    public static final String settingGetUrl = ConfigSwitch.select("http://i.carlink.example/setting/get.json", "");
}
