/*
 * Holds process-wide static state and helpers: preference names and keys, screen and location
 * values, the current shop's identity and type, and a fixed catalogue of sixteen categories
 * described by three parallel arrays. MainTabActivity reads mShopType to pick its tab titles and
 * to decide whether the third tab shows a login page. The helpers build the category list on
 * demand, open a share chooser and show one reused toast.
 */
package com.ixbedor.sm;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ixbedor.sm.entity.CategoryInfo;
import com.ixbedor.sm.entity.ShopCarInfo;
import com.ixbedor.sm.entity.SubCategoryInfo;

import java.util.ArrayList;

public class Common {

    public static final int    NUM_COLUMNS = 4; // 每行显示的数
    public static final int 	PAGE_SIZE = 8;

    public static final String spNameUser = "spNameUser";// 个人用户信息
    public static final String spNameShop = "spNameShop";// 店铺用户信息
    public static final String spNameProxy = "spNameProxy";// 代理商用户信息
    public static final String spNameFactory = "spNameFactory";// 厂家用户信息
    public static final String spUserName = "username";// 用户名key
    public static final String spEmail = "eamil";
    public static final String spPassWord = "password";// 密码key
    public static final String spPhone = "phone";// 电话号码key
    public static final String spUser = "spUser";// spUser
    public static final String spShop = "shop";// shop
    public static final String spProxy = "proxy";// proxy
    public static final String spFactory = "factory";// factory
    public static final String spSessionId = "sessionId";// sessionId
    public static final String spPswdFactory = "spPswdFactory";// 登录密码
    public static final String spPswdShop = "spPswdShop";// 登录密码
    public static final String spPswdProxy = "spPswdProxy";// 登录密码
    public static final String spPswdUser = "spPswdUser";// 登录密码

    public static final String spPreference = "preference";
    public static final String spShopId = "shopId";// 店铺编号
    public static final String spShopName = "shopName";// 店铺名称
    public static final String spShopPhone = "shopPhone";// 电话号码key
    public static final String spShopAddress = "shopAddress";// 店铺地址key

    public static final String keyUser = "kUser";
    public static final String keyPhone = "keyPhone";
    public static final String keyAddress = "kAddress";

    /**
     * Screen metrics start at zero and mean nothing until some code assigns them.
     */
    public static float mCurDensity = 0f;
    public static int mCurWidthPixels = 0;
    public static int mCurHeightPixels = 0;
    public static int scale = 0;
    public static double latitude;
    public static double longitude;
    
    /**
     * Map position starts at 0,0 with an empty address until assigned.
     */
    public static double mapLatitude = 0;
    public static double mapLongitude = 0;
    public static String mapAddress = "";
	public static String address;
    
    /**
     * MainTabActivity compares this with "0", "1" and "2" only; any other value leaves it with no
     * tabs, and "0" is also one of the conditions for showing the login page.
     */
    public static String mShopType = "0";//店铺类型 0:供销商 1：店铺 2：代理
    public static String mShopId = "";
    public static String mShopName = "";
    public static String mShopPhone = "";
    public static String mShopAddress = "";

    public static boolean mGetCode = false;
    /**
     * Null until assigned; nothing here creates it.
     */
    public static ArrayList<ShopCarInfo> mShops;

    /* 分类 */
    public static ArrayList<CategoryInfo> categorys;
    /* 分类下的子分类 */
    public static ArrayList<SubCategoryInfo> subCategorys;

    /**
     * One shared toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private static Toast toast = null;

    /**
     * Parallel arrays, sixteen entries each: index i of categoryIds, names and imgUrls together
     * describe one category, so all three must keep the same order and length.
     */
    public static int[] categoryIds = new int[]{100, 110, 160, 170, 150,
            180, 140, 130, 190, 120, 200, 210, 220, 230, 240, 250};
    public static String[] names = new String[]{"食品饮料", "酒店餐饮", "家居日用",
            "美容护理", "服饰鞋靴", "数码家电", "母婴用品", "汽配维修", "机械五金", "农业农资",
            "鲜花蛋糕", "社区服务", "玩具游戏", "物流服务", "教育培训", "家装建材"};
    public static String[] imgUrls = new String[]{
            "http://www.category-images.example:80/resources/img/category/img_type_03.png",
            "http://www.category-images.example:80/resources/img/category/img_type_04.png",
            "http://www.category-images.example:80/resources/img/category/img_type_05.png",
            "http://www.category-images.example:80/resources/img/category/img_type_08.png",
            "http://www.category-images.example:80/resources/img/category/img_type_07.png",
            "http://www.category-images.example:80/resources/img/category/img_type_10.png",
            "http://www.category-images.example:80/resources/img/category/img_type_06.png",
            "http://www.category-images.example:80/resources/img/category/img_type_02.png",
            "http://www.category-images.example:80/resources/img/category/img_type_09.png",
            "http://www.category-images.example:80/resources/img/category/img_type_01.png",
            "http://www.category-images.example:80/resources/img/category/img_type_11.png",
            "http://www.category-images.example:80/resources/img/category/img_type_12.png",
            "http://www.category-images.example:80/resources/img/category/img_type_13.png",
            "http://www.category-images.example:80/resources/img/category/img_type_14.png",
            "http://www.category-images.example:80/resources/img/category/img_type_15.png",
            "http://www.category-images.example:80/resources/img/category/img_type_25.png"};

    /**
     * Builds the category list once from the parallel arrays, e.g. index 0 gives id 100, title
     * 食品饮料 and the first image URL; later calls keep the existing list, including any changes made
     * to it.
     */
    public static void initCategory() {
        // Rebuilds when the list is null or empty, so clearing it elsewhere makes the next call
        // fill it again.
        if (categorys == null || categorys.size() == 0) {
            categorys = new ArrayList<CategoryInfo>();
            // The loop length comes from categoryIds alone, so a shorter names or imgUrls array
            // would throw ArrayIndexOutOfBoundsException.
            int len = categoryIds.length;
            for (int i = 0; i < len; i++) {
                CategoryInfo t = new CategoryInfo();
                t.setId(categoryIds[i]);
                t.setImgUrl(imgUrls[i]);
                t.setTitle(names[i]);
                categorys.add(t);
            }
        }
    }

    /**
     * Sends a fixed promotional text with a download address through the system share chooser,
     * using subject both as the message subject and as the chooser title.
     */
    public static void shareText(Context ctx, String subject) {
        String AppDownloadurl="https://www.app-download.example/app/download.htm";
        String msg = "掌上供销社和您分享一款不错的手机应用！精准定位，乐享周边服务；免费开店，拥有自己的网上商城；寻求供应，搜寻优质产品和商家！下载地址："+AppDownloadurl;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, msg);

        // Needed when ctx is not an Activity, since starting an activity from another context
        // without a new task throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(Intent.createChooser(intent, subject));
    }

    public static void showToast(Context ctx, String text) {
        // The first call creates the toast with that call's ctx; later calls only change its text,
        // so the toast stays tied to that first context.
        if (toast == null) {
            toast = Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

}
