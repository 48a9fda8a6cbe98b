package cn.com.jallatec.xiaoka.constant;

/**
 * Endpoint URLs and request keys. HOST ends in "/", so HOST plus a name gives a full endpoint.
 * URL_USER_COLLECT and HOST_TEXT name the collection folder beside HOST's interface folder and do
 * not follow HOST.
 * URL_GETSUER_INFO and URL_GET_USERINFO hold the same value, as do HOST_EXEPTION and
 * URL_SUBNIT_EXEPTION, which name the exception endpoint beside HOST's user folder and do not
 * follow HOST. Status codes are compared as strings: "0" is success, "1" failure and "2" no
 * service, and HttpConstant.RESULT_OK shares the "0".
 */
public class ServerConstant {
	/**服务器地址*/
	public static final String HOST="https://api.service.example/app_api/interface/user/";
	
	/**获取播放收藏*/
	public static final String URL_USER_COLLECT = "https://api.service.example/app_api/playcollection/get.do";
    
    /**用户吐槽*/
    public static final String URL_USER_TU = HOST + "addUserTease";

	/**收集用户信息*/
	public static final String URL_USERINFO = HOST+"collectUserInformations";
	/**忘记密码*/
	public static final String URL_FORGOT_PWD = HOST+"alterUserPassword";
	
	/**注册*/
	public static final String URL_REGISTER_TEST  = HOST+"register";

	/**登陆*/
	public static final String URL_LOGIN_TEST  = HOST+"login";

	/**
	 * This names the collection endpoint beside HOST's interface folder, as HOST_TEXT does, so it
	 * does not follow HOST.
	 */
	public static final String URL_SUBMIT_COLLECT  = "https://api.service.example/app_api/playcollection/add.json";
	
	/**删除历史*/
	public static final String URL_DEL_HISTORY  = HOST+"delPlayHistory";

	/**退出登陆*/
	public static final String URL_LOGOUT = HOST+"logout";
	   
	/**用户账号属性*/
	public static final String URL_GETSUER_INFO = HOST+"getUserInfo";

	/**用户信息*/
	public static final String URL_GET_USERINFO = HOST+"getUserInfo";

	/**历史记录*/
	public static final String URL_GET_PLAY_HISTORY = HOST+"getPlayHistory";
	
	/**收藏*/
	public static final String URL_GET_COLLECT = HOST+"getUserCollections";

	
    /**查看是否已经收藏*/
    public static final String URL_CHECK_COLLECT = HOST+"checkCollections";
	
	/**添加分享*/
	public static final String URL_OBTAINHISTORY = HOST+"addUserShare";
	
	/**添加收藏列表*/
	public static final String URL_SUBMIT_ALLCOLLECT = HOST+"addCollectionBatch";

	/**添加历史列表*/
	public static final String URL_SUBMIT_ALLHISTORY = HOST+"addPlayHistoryBatch";
	
	/**添加分享列表*/
	public static final String URL_SUBMIT_ALLSHARE = HOST+"addUserShareBatch";
	
	/**添加车辆信息*/
	public static final String URL_ADD_CAR = HOST+"addUserCarInformations";
	
	/**更新车辆信息*/
	public static final String URL_UP_CAR = HOST+"updateUserCarInformations";
	
	/**添加地址*/
	public static final String URL_ADD_CITY = HOST+"addUserAddrInformations";
	
	/**更新地址*/
	public static final String URL_UP_CITYT = HOST+"updateUserAddrInformations";

	/**删除收藏*/
	public static final String URL_DEL_COLLECT = HOST+"delUsercollect";
	
	/**获取分享历史*/
	public static final String URL_GET_USER_SHARE = HOST+"history";
	
	/**模糊搜索*/
	public static final String URL_HISTORY_SEARCH = HOST+"addUserSearch";
	
	/**删除模糊搜索历史纪录*/
	public static final String URL_HISTORY_DELETE_SEARCH = HOST+"removeUserSearch";
	
	/**查看是否已经注册*/
	public static final String URL_IS_REGISTER = HOST+"checkUserName";
	
	/**获取标签*/
	public static final String URL_GET_USERSOCE = HOST+"myinterest";
	
	/**获取意向标签*/
	public static final String URL_GET_INTENT = HOST +"getUserInterest";
	
	
	/**获取搜索历史*/
	public static final String URL_ADD_USER_SHARE = HOST + "getUserHistorySearch";
	
	/**添加意向标签*/
	public static final String URL_ADD_USER_INTEN = HOST +"addUserInterest";
	
	/**添加播放历史*/
	public static final String URL_SUBMIT_PLAY_HISTORY = HOST +"addPlayHistory";
    
    /**获取用户兴趣度（标签）*/
    public static final String URL_GET_USER_INTEREST_SCORE = HOST +"getUserInterestScore";
	
	/*****
	 * 分享播放地址，playid拼接在后面
	 */
	public static final String URL_SHARE="http://m.service.example/audio/play.shtml?playid=";

	/*****
	 * 上传异常信息地址
	 ***/
	public static final String HOST_EXEPTION = "https://api.service.example/app_api/interface/exception/add";
	
	/***
	 * 上传异常信息
	 */
	public static final String URL_SUBNIT_EXEPTION = "https://api.service.example/app_api/interface/exception/add";
	
	/***
     * 播放收藏接口的host
     ***/
    public static final String HOST_TEXT = "https://api.service.example/app_api/playcollection/";
	
	/**
	 * 返回结果成功标示码
	 */
	public static final String SUCCESS_OPT = "0";
	/**
	 * 对象为空
	 */
	public static final String FAIL_OPT = "1";
	/**
	 * 参数问题,无法成功提供服务
	 */
	public static final String NO_SERVICE_OPT = "2";

	/** data */
	public static final String KEY_DATA = "data";
    
    /**
     * 公共参数
     */
    
    /**应用号*/
    public static final String KEY_APPID="APPID";
    
    /** 如果接口成功时返回status为"0",失败返回"1", 无服务返回"2" */
    public static final String KEY_STATUS = "status";
    /**
     * //如果接口成功时返回 message是ok，失败返回失败原因(返回值英文描述)
     * 
     */
    public static final String KEY_MESSAGE = "message";
    /**版本升级　当前版本号*/
    public static final String KEY_CURRENT_VERSION="currVersion";
    /**版本升级　当前应用type*/
    public static final String KEY_APP_TYPE="appType";
    /**对应接口属性 */
    public static final String KEY_DES_KEY = "DESKEY";
    /**应用信息*/
    public static final String KEY_RSA_KEY="rsa_desKey";
    /**用户guid 序列号*/
    public static final String KEY_GUID="GUID";
    /**功能站点*/
    public static final String KEY_GID="GID";
    /**当前城市名称 */
    public static final String KEY_CITY_NAME="cityname";
    /**应用id 分端 id号*/
    public static final String KEY_APP_ID="key";
    /**判断手机端还是车机端 分端*/
    public static final String KEY_MARK="MARK";
    
    /**用户属性*/
    public static final String KEY_USER_IMG_URL="IMGURL";
    
    /**
     * The user attribute keys below carry no descriptions. They are used exactly as written, upper
     * case included.
     */
    public static final String KEY_USER_BIRTHDAY="BIRTHDAY";
    
    public static final String KEY_USER_CROWD="CROWD";
    
    public static final String KEY_USER_NAME="USERNAME";
    
    public static final String KEY_USER_GENDER="GENDER";
    
    public static final String KEY_USER_COUNTRY="COUNTRY";
    
    public static final String KEY_USER_PROVINE="PROVINE";
    
    public static final String KEY_USER_CAR_BRANDID="BRANDID";
    
    public static final String KEY_USER_CARTRIM="CARTRIM";
    
    public static final String KEY_USER_CARMODEL="CARMODEL";
    
    public static final String KEY_USER_CITY="CITY";
    
    public static final String KEY_USER_ADDRESS="ADDRESS";
    
    
    
    /**
     * 音乐属性key
     */
    /**收藏id**/
    public static final String KEY_MUSIC_PLAYID="PLAYID";

    /**收藏播放id**/
    public static final String KEY_MUSIC_PLAYCATEID="PLAYCATEID";
    
    /**音乐名*/
    public static final String KEY_MUSIC_TITLE="TITLE";
    
    /**主播*/
    public static final String KEY_MUSIC_ANCHOR="ANCHOR";
    
    /**描述*/
    public static final String KEY_MUSIC_DESCRIPTIONS="DESCRIPTIONS";
    
    /**节目播放url*/
    public static final String KEY_MUSIC_PLAYURL="PLAYURL";
    
    /**节目图片*/
    public static final String KEY_MUSIC_ICONURL="ICONURL";
    
    /**时长*/
    public static final String KEY_MUSIC_PLAYTIME="PLAYTIME";
    
    /**音频来源*/
    public static final String KEY_MUSIC_AUDIO_FROM="AUDIO_FROM";
    
    /**音频时间*/
    public static final String KEY_MUSIC_AUDIOTIME="AUDIOTIME";
    
    /**音频专辑*/
    public static final String KEY_MUSIC_ALBUMNAME="ALBUMNAME";
    
    
	
    /**
     * 广播
     */
    public static final String SELECT_BROCAST = "slect_brocast";
    
    /**
     * 指令
     */
    public static final String SELECT_INSTENT = "slect_instent";
    
    /**
     * 音乐fm
     */
    public static final String SELECT_MUSIC = "slect_music";
    
    public static final String FIRST_PLAY = "first_play";
    
    //收藏分享用的公共key
    public static final String KEY_MUSIC_FAVIDS = "PLAYIDS";
}
