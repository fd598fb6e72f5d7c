/*
 * Keeps shared static lists of provinces, cities per province and weather types, plus fixed
 * request strings, for scene code to fill and read.
 */
package com.garrevan.garrevan.adapter;

import com.ixritec.scene.bean.City;
import com.ixritec.scene.bean.Province;
import com.ixritec.scene.bean.Weather;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneData {

    public static final String WEATHER_FROM = String.valueOf(5);   //行政区域类型
    
    public static final String DEFAULT_TYPE = String.valueOf(2);   //默认行政区域类型
    
    public static final String APP_ID_PARAM = "appId=YOUR_APP_ID";  //传给服务器的appid参数
    
    public static final String EMPTY = "";
    
    /**
     * Stays null until some code assigns it, as does weathers; citiesByProvince instead starts as
     * an empty map.
     */
    public static List<Province> provinces; //所有省份数据
    
    public static Map<Integer, List<City>> citiesByProvince = new HashMap<Integer, List<City>>(); //所有城市数据
    
    public static List<Weather> weathers;  //所有天气类型
}
