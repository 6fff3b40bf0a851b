/*
 * A single shared key, looked up through TalnenixPropertiesUtils; the tests change its value to
 * steer where launch goes.
 */
package com.talnenix.commonsdk.base.constans;

public class BaseConstans {
    //游戏主activity的全类名, 配置文件中的key
    public static final String BASE_GAME_MAIN_ACTIVITY_CLASS_NAME = "base_game_main_activity_class_name";
}
