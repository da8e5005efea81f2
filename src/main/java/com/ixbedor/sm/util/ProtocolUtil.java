/*
 * Holds the client side of an HTTP form protocol: server base addresses, numeric request-type
 * codes, full endpoint URLs, network-status and error codes, and one static builder per request
 * that packs form fields into a list of NameValuePair. Each builder creates a new ArrayList on
 * every call, fills it in a fixed key order and returns it, so the caller owns the list and can
 * append to it without affecting any other request. The builders keep no state between calls and
 * read no field of the class. A few of them drop filter fields that are empty strings, or include
 * fields only when a flag is set.
 */
package com.ixbedor.sm.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ProtocolUtil {

	/* 网络请求的域名 */
	public static final String urlBase = "http://www.shop-server.example:80/palm/";
	/**
	 * urlBase ends in a slash, so each endpoint path below is appended without a leading one; for
	 * example urlBase + "index" gives .../palm/index. This resource base stops at the host root
	 * instead, so a relative path appended to it resolves outside the palm/ segment.
	 */
	public static final String urlResBase = "http://www.shop-server.example:80/";	
	
	/* 请求类型 */
	public static final int POST_MAIN = 1;	
	/**
	 * Request-type codes run from 1 (POST_MAIN above) to 35 with no gaps or repeats, so each value
	 * is distinct; a new request type should take 36 to keep them distinct.
	 */
	public static final int POST_SecondType = 2;
	public static final int POST_Regist = 3;
	public static final int POST_Login = 4;
	public static final int POST_Products = 5;
	public static final int POST_ProductDetail = 6;
	public static final int POST_ProductSearch = 7;
    public static final int POST_OpenShop = 8;
    public static final int POST_ShopList = 9;
    public static final int POST_ShopDetail = 10;
    public static final int POST_ShopDiscount = 11;
    public static final int POST_ShopAbout = 12;
    public static final int POST_CheckSupply = 13;
    public static final int POST_ChangePass = 14;
    public static final int POST_ProductStore = 15;
    public static final int POST_ProductManage = 16;
    public static final int POST_ChangePrice = 17;
    public static final int POST_Shops = 18;
    public static final int POST_ShopUp = 19;
    public static final int POST_ShopDown = 20;
    public static final int POST_ShopDel = 21;
    public static final int POST_GetCode = 22;
    public static final int POST_AddProToStore = 23;
    public static final int POST_Life = 24;
    public static final int POST_LifeDetail = 25;
    public static final int POST_SuggestPro = 26;
    public static final int POST_PhoneFind = 27;
    public static final int POST_EmailFind = 28;
    public static final int POST_OperateTip = 29;
    public static final int POST_SubmitPros = 30;
    public static final int POST_PUBLISHLIFE = 31;
    public static final int POST_UPDATE_VERSION = 32;
    public static final int POST_PRODUCT_CUXIAO = 33;
    public static final int POST_SHOP_IMAGE = 34;
    public static final int POST_SHOP_YOUHUI = 35;
    
    /* Post URL */
    public static final String urlMain = urlBase + "index";
	/**
	 * Each URL is a constant built once, when the class is initialised, by concatenating urlBase
	 * with a path, so changing urlBase moves every endpoint together; urlMain above follows the
	 * same pattern.
	 */
	public static final String urlUpdateVersion = urlBase + "checkVersion";
	public static final String urlSecondType = urlBase + "product/category";
	public static final String urlRegist = urlBase + "user/register";
	public static final String urlGetCode = urlBase + "user/identify";
	public static final String urlLogin = urlBase + "user/login";
	public static final String urlProducts = urlBase + "product/list";
	public static final String urlProductDetail = urlBase + "product/detail";
	public static final String urlProductSearch = urlBase + "product/search";
	public static final String urlOpenShop = urlBase + "shop/create";
	public static final String urlCheckSupply = urlBase + "supplier/entry";
	public static final String urlShopList = urlBase + "shop/list";
	public static final String urlShopDetail = urlBase + "shop/detail";
	public static final String urlAllShops = urlBase + "shop/listAll";
	public static final String urlShopDiscount = urlBase + "shop/discount";
	public static final String urlShopAbout = urlBase + "shop/about";
	public static final String urlChangePass = urlBase + "user/reset";
	public static final String urlProductStore = urlBase + "shop/productBase";
	public static final String urlProductManage = urlBase + "shop/productManage";
	public static final String urlChangePrice = urlBase + "shop/changePrice";
	public static final String urlShops = urlBase + "product/shoplist";
	public static final String urlShopUp = urlBase + "shop/addProduct";
	public static final String urlShopDown = urlBase + "shop/reduceProduct";
	public static final String urlShopDel = urlBase + "shop/reduceProductBase";	
	public static final String urlAddProToStore = urlBase + "shop/addProductBase";
	public static final String urlLife = urlBase + "life/list";
	public static final String urlLifeDetail = urlBase + "life/detail";
	/**
	 * Both recovery paths extend the "user/reset" path that urlChangePass uses, one for a
	 * cellphone and one for an email.
	 */
	public static final String urlPhoneFind = urlBase + "user/reset/cellphone";
	public static final String urlEmailFind = urlBase + "user/reset/email";
	/**
	 * This URL already ends in the query string "?guideType=", so the caller must append the guide
	 * type value directly to it before sending.
	 */
	public static final String urlOperateTip = urlBase + "guide/detail?guideType=";
	public static final String urlSubmitPros = urlBase + "order/create";
	public static final String urlPublishLifeInfo = urlBase + "life/create";
	public static final String urlProductCu = urlBase + "shop/promProdlist";
	public static final String urlShopImage = urlBase + "shop/display";
	public static final String urlShopYouHui = urlBase + "shop/suite/list";
	/* 网络状态 */
	public static final int NETWORK_STATUS_NOT_AVAILABLE = 0;

	/**
	 * Network status codes are ints, with 0 meaning no connection; they are a separate set from
	 * the String error codes below.
	 */
	public static final int NETWORK_STATUS_IS_WIFI = 1;

	public static final int NETWORK_STATUS_IS_GPRS = 2;

	/**
	 * These error codes are Strings, so compare them with equals rather than ==; "1" here is
	 * unrelated to NETWORK_STATUS_IS_WIFI, which is the int 1.
	 */
	public static final String NETWORK_NOT_AVAILABLE = "1";
	public static final String SERVER_ERR = "2";
	public static final String TIME_OUT = "3";	
	
    private static HttpClient mHttpClient;
	
    /**
     * 首页请求参数
     * 
     * @param shopType
     *            店铺类型
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getMainPair(String shopType)
	{
		// Returns a single "shopType" pair. The value is not checked here, so whatever the caller
		// passes is what gets sent.
		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
	    pairList.add(new BasicNameValuePair("shopType",shopType));
	    
	    return pairList;
	  }
    /**
     * 注册请求参数
     * 
     * @return 注册信息的参数
     */
    
    public static List<NameValuePair> getRegistPair(String name, String pwd,String email, String phone, String code)
  	{
  		// Arguments map to server keys here: name becomes "username", phone becomes "cellphone"
  		// and code becomes "idcode". If the server renames a field, these key strings must change,
  		// not the parameter names. The password goes in as given; nothing here hashes it.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("username",name));
  	    pairList.add(new BasicNameValuePair("password",pwd));
  	    pairList.add(new BasicNameValuePair("email",email));
  	    pairList.add(new BasicNameValuePair("cellphone",phone));
  	    pairList.add(new BasicNameValuePair("idcode",code));
  	    
  	    return pairList;
  	  }
    
    /**
     * 登陆请求参数
     * 
     * @return 用户登陆信息的参数
     */
    
    public static List<NameValuePair> getLoginPair(String name, String pwd)
  	{
  		// Uses the same "username" and "password" keys as registration, and again sends the
  		// password as a plain form value.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("username",name));
  	    pairList.add(new BasicNameValuePair("password",pwd));
  	    
  	    return pairList;
  	  }
    
    /**
     * 二级分类请求参数
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getSecondPair(String categoryId, String shopType)
  	{
  		// The categoryId argument goes under the key "categoryId" here, whereas
  		// getCategoryGridsPair sends its categoryId argument under "subcategoryId".
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("categoryId",categoryId));
  	    pairList.add(new BasicNameValuePair("shopType",shopType));
  		
  	    return pairList;
  	  }
    
    /**
     * 分类商品列表请求参数
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getCategoryGridsPair(String categoryId, String pageNo, String longitude, String latitude, String shopType)
  	{
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    // The categoryId parameter is sent under the key "subcategoryId". Coordinates arrive as
  	    // strings and are passed through without parsing.
  	    pairList.add(new BasicNameValuePair("subcategoryId",categoryId));
  	    pairList.add(new BasicNameValuePair("pageNo",pageNo));
  	    pairList.add(new BasicNameValuePair("longitude",longitude));
  	    pairList.add(new BasicNameValuePair("latitude",latitude));
  	    pairList.add(new BasicNameValuePair("shopType",shopType));
  		
  	    return pairList;
  	  }
    
    /**
     * 商品搜索请求参数
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getProductSearchPair(String name, String longitude, String latitude, String shopType)
  	{
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    // The search text goes under "productName". Unlike the category list, this request sends
  	    // no pageNo.
  	    pairList.add(new BasicNameValuePair("productName",name));
  	    pairList.add(new BasicNameValuePair("longitude",longitude));
  	    pairList.add(new BasicNameValuePair("latitude",latitude));
  	    pairList.add(new BasicNameValuePair("shopType",shopType));
  		
  	    return pairList;
  	  }
    
    /**
     * 商品详情请求参数
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getProductDetailPair(String proId, String shopId)
  	{
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    // Sends exactly two pairs, productId then shopId.
  	    pairList.add(new BasicNameValuePair("productId",proId));
  	    pairList.add(new BasicNameValuePair("shopId",shopId));
  		
  	    return pairList;
  	  }
    
    /**
     * 店铺列表请求参数，空的筛选条件不发送
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getShopListPair(String categoryId,String shopName,String sortType,String pageNo, String longitude, String latitude, String shopType)
  	{
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  		// The three filters are sent only when non-empty. Callers must pass "" rather than null to
  		// leave a filter out, because calling equals on a null argument throws
  		// NullPointerException. Example: categoryId "", shopName "tea", sortType "" gives five
  		// pairs: shopName, pageNo, longitude, latitude, shopType.
  		if(!categoryId.equals(""))
  			pairList.add(new BasicNameValuePair("categoryId",categoryId));
  		if(!shopName.equals(""))
  			pairList.add(new BasicNameValuePair("shopName",shopName));
  		if(!sortType.equals(""))
  			pairList.add(new BasicNameValuePair("sortType",sortType));
  	    // The paging, location and type fields are always added, even when their value is an empty
  	    // string.
  	    pairList.add(new BasicNameValuePair("pageNo",pageNo));
  	    pairList.add(new BasicNameValuePair("longitude",longitude));
  	    pairList.add(new BasicNameValuePair("latitude",latitude));
  	    pairList.add(new BasicNameValuePair("shopType",shopType));
  		
  	    return pairList;
  	  }
    
    /**
     * 店铺详情请求参数
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getShopDetailPair(String shopId)
  	{
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("shopId",shopId));
  		
  	    return pairList;
  	  }
    
    /**
     * 店铺编码校验请求参数
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getCheckShopCodePair(String shopCode,String shopType,String password)
  	{
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    // The password travels in the same request as the shop code and type, so all three are
  	    // checked by the server in a single call.
  	    pairList.add(new BasicNameValuePair("shopCode",shopCode));
  	    pairList.add(new BasicNameValuePair("shopType",shopType));
  	    pairList.add(new BasicNameValuePair("password",password));
  		
  	    return pairList;
  	  }
    
    /**
     * 供应商列表请求参数，空的筛选条件不发送
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getSupplyListPair(String categoryId,String shopName,String sortType,String pageNo, String longitude, String latitude)
  	{
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  		// Uses the same empty-string filtering as getShopListPair, with the same
  		// NullPointerException on null, but checks the filters in a different order and sends no
  		// shopType. Example: all three filters empty leaves three pairs: pageNo, longitude,
  		// latitude.
  		if(!shopName.equals(""))
  			pairList.add(new BasicNameValuePair("shopName",shopName));
  		if(!sortType.equals(""))
  			pairList.add(new BasicNameValuePair("sortType",sortType));
  		if(!categoryId.equals(""))
  			pairList.add(new BasicNameValuePair("categoryId",categoryId));
  		pairList.add(new BasicNameValuePair("pageNo",pageNo));
  	    pairList.add(new BasicNameValuePair("longitude",longitude));
  	    pairList.add(new BasicNameValuePair("latitude",latitude));
  		
  	    return pairList;
  	  }
    
    
    /**
     * 修改密码请求参数
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getChangePassPair(String name,String oldPass,String newPass, String checkPass)
  	{
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    // All four password fields are sent exactly as given. checkPass goes under
  	    // "newConfirmPassword", and nothing here compares it with newPass, so that check happens
  	    // either before this call or on the server.
  	    pairList.add(new BasicNameValuePair("username",name));
  		pairList.add(new BasicNameValuePair("oldPassword",oldPass));
  	    pairList.add(new BasicNameValuePair("newPassword",newPass));
  	    pairList.add(new BasicNameValuePair("newConfirmPassword",checkPass));
  		
  	    return pairList;
  	  }
    
    /**
     * Post 请求发送开店参数
     * 
     * @param serviceType
     *            作为categoryId发送
     * @param longitude
     *            经度
     * @param latitude
     *            纬度
     * @param isAdd
     *            为true时发送serviceRadius和serviceWay
     * @return post请求参数
     */
    public static List<NameValuePair> getOpenShopPair(String shopType, String shopName,String address, String cellphone, String telephone, String serviceRadius
    		,String serviceWay,String businessLicense, String companyDisplay, String idNo, String serviceType, String longitude, String latitude, boolean isAdd)
  	{
  		// Without the optional fields the list holds eleven pairs. With isAdd true it holds
  		// thirteen, because serviceRadius and serviceWay are inserted right after telephone.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("shopType",shopType));
  		pairList.add(new BasicNameValuePair("shopName",shopName));
  	    pairList.add(new BasicNameValuePair("address",address));
  	    pairList.add(new BasicNameValuePair("cellphone",cellphone));
  	    pairList.add(new BasicNameValuePair("telephone",telephone));
  	    // When isAdd is false, the serviceRadius and serviceWay arguments are ignored entirely,
  	    // not sent as empty values.
  	    if(isAdd)
  	    {
  	    	pairList.add(new BasicNameValuePair("serviceRadius",serviceRadius));
  	    	pairList.add(new BasicNameValuePair("serviceWay",serviceWay));
  	    }
  	    pairList.add(new BasicNameValuePair("businessLicense",businessLicense));
  	    pairList.add(new BasicNameValuePair("companyDisplay",companyDisplay));
  	    pairList.add(new BasicNameValuePair("idNo",idNo));
  	    // The serviceType argument is sent under the key "categoryId", so the server sees it as a
  	    // category identifier.
  	    pairList.add(new BasicNameValuePair("categoryId",serviceType));
  	    pairList.add(new BasicNameValuePair("longitude",longitude));
  	    pairList.add(new BasicNameValuePair("latitude",latitude));
  		
  	    return pairList;
  	  }
    
    
  /**
     * Post 请求发送商品库参数
     * 
     * @return post请求参数
     */
    
    public static List<NameValuePair> getProductStorePair(String shopId, String pageNo)
  	{
  		// Sends a shop id with a page number, both as strings with no range check; the first page
  		// number to use is set by the caller.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("shopId",shopId));
  	    pairList.add(new BasicNameValuePair("pageNo",pageNo));
  		
  	    return pairList;
  	  }
    

	/**
	 * Post 请求发送改价参数
	 * 
	 * @return post请求参数
	 */
    
    public static List<NameValuePair> getChangePricePair(String shopId, String productId, String chgPrice)
  	{
  		// The new price is passed as a string under "chgPrice" and is not parsed or validated
  		// here.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("shopId",shopId));
  	    pairList.add(new BasicNameValuePair("productId",productId));
  	    pairList.add(new BasicNameValuePair("chgPrice",chgPrice));
  		
  	    return pairList;
  	  }
    
    
    /**
	 * Post 请求发送店铺列表参数
	 * 
	 * @param longitude
	 *            经度
	 * @param latitude
	 *            纬度
	 * @return post请求参数
	 */
    
    public static List<NameValuePair> getShopsPair(String proId, String pageNo, String longitude, String latitude, String shopType)
  	{
  		// Argument order and key order differ: pageNo is the second parameter but is added last,
  		// after shopType.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("productId",proId));
 	    pairList.add(new BasicNameValuePair("longitude",longitude));
  	    pairList.add(new BasicNameValuePair("latitude",latitude));
  	    pairList.add(new BasicNameValuePair("shopType",shopType));
  	    pairList.add(new BasicNameValuePair("pageNo",pageNo));
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getShopsOperatePair(String shopId, String proId)
  	{
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    // The single proId string goes under the plural key "productIds", the same key used by
  	    // getAddProToStorePair and getSubmitPros, with shopId added after it.
  	    pairList.add(new BasicNameValuePair("productIds",proId));
   	    pairList.add(new BasicNameValuePair("shopId",shopId));
  	    
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getPhoneCodePair(String cellphone)
  	{
  		// Produces exactly the same single "cellphone" pair as getPhoneFindPair. The two builders
  		// differ only in which endpoint the caller posts the list to.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("cellphone",cellphone));
  	    
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getAddProToStorePair(String shopId, String productIds)
  	{
  		// Adds productIds first and shopId second, the same order getShopsOperatePair uses.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("productIds",productIds));
   	    pairList.add(new BasicNameValuePair("shopId",shopId));
  	    
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getLifeDetailPair(String id)
  	{
  		// The id argument is sent under the key "infoId".
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("infoId",id));
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getPhoneFindPair(String phone)
  	{
  		// Builds the same single "cellphone" pair as getPhoneCodePair.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("cellphone",phone));
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getEmailFindPair(String email)
  	{
  		// Sends one "email" pair, which the caller pairs with the email reset URL.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("email",email));
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getSubmitPros(String shopId, String proIds,String userName,String address)
  	{
  		// The order request carries the shop, the product id string under "productIds", and the
  		// buyer's name and address, all as plain strings.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("shopId",shopId));
  	    pairList.add(new BasicNameValuePair("productIds",proIds));
  	    pairList.add(new BasicNameValuePair("userName",userName));
  	    pairList.add(new BasicNameValuePair("address",address));
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    public static List<NameValuePair> getPublishLifeInfo(String infoType,String imgUrl,String infoDesc,String infoDetail)
  	{
  		// imgUrl is sent as a text field holding a URL; no image data goes into these pairs.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("infoType",infoType));
  	    pairList.add(new BasicNameValuePair("imgUrl",imgUrl));
  	    pairList.add(new BasicNameValuePair("infoDesc",infoDesc));
  	    pairList.add(new BasicNameValuePair("infoDetail",infoDetail));
  	    
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getCheckVersionPair(String verName)
  	{
  		// Sends the client's version name under "verName".
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("verName",verName));
  	    
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getProductCuxiao(String shopId)
  	{
  		// Sends only "shopId"; the list is identical to the one getShopImage builds.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("shopId",shopId));
  	    
  		
  	    return pairList;
  	  }
    
    /**
	 * Post 请求发送参数
	 * 
	 */
    
    public static List<NameValuePair> getShopImage(String shopId)
  	{
  		// Identical to getProductCuxiao's single "shopId" pair; only the endpoint the caller
  		// chooses tells the two requests apart.
  		List<NameValuePair> pairList = new ArrayList<NameValuePair>();
  	    pairList.add(new BasicNameValuePair("shopId",shopId));
  	    
  		
  	    return pairList;
  	  }
  
}
