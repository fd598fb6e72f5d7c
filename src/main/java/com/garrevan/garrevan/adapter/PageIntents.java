/*
 * Holds the string action names for the app's pages and builds implicit intents from them: a
 * caller passes one of these constants to createIntent, which uses it as the intent action and
 * adds the app's category. Each value is the constant's name in lower case with the PAGE_ prefix
 * turned into app_, and no two constants share a value.
 */
package com.garrevan.garrevan.adapter;

import android.content.Intent;

import com.garrevan.base.define.ThirdPartyAppConfig;

/**
 * 页面Intent adapter
 */
public class PageIntents {
    /**
     * When one of these values is used as an intent action, it must match an action declared in
     * the target activity's intent filter, so changing a value without changing that filter leaves
     * the page unreachable.
     */
    public static final String PAGE_HELP = "app_help";
    public static final String PAGE_DEVICE_ABOUT = "app_device_about";
    public static final String PAGE_FEEDBACK = "app_feedback";
    public static final String  PAGE_MSG_LIST ="app_msg_list";
    public static final String PAGE_MSG_DETAIL = "app_msg_detail";
    public static final String PAGE_MODULE_UPDATE = "app_module_update";
    public static final String PAGE_MODULE_VIEW = "app_module_view";
    public static final String PAGE_EDIT_GROUP_NAME = "app_edit_group_name";
    public static final String PAGE_SELECT_DEVICE = "app_select_device";

    public static final String PAGE_SMART_SCENE_ADD = "app_smart_scene_add";
    public static final String PAGE_SMART_SCENE_LIST = "app_smart_scene_list";
    public static final String PAGE_SMART_CON_SETTING = "app_smart_con_setting";
    public static final String PAGE_RESET_GUIDE = "app_reset_guide";

    public static final String PAGE_DEVICE_TYPE_MATCH = "app_device_type_match";
    public static final String PAGE_DEVICE_TYPE_SMART_MATCH = "app_device_type_smart_match";
    public static final String PAGE_COMMIT_DEVICE_TYPE = "app_commit_device_type";
    public static final String PAGE_SMART_MATCH_RESULT = "app_smart_match_result";
    public static final String PAGE_YAOKAN_DEVICE_TYPE_LIST = "app_yaokan_device_type_list";
    public static final String PAGE_IR_SEND_MATCH_CODE = "app_ir_send_match_code";
    public static final String PAGE_ME_HEALTH = "app_me_health";
    /**
     * The only value here that starts with action_ instead of app_; it still follows the
     * lower-case name rule, just without the prefix swap.
     */
    public static final String ACTION_CAMERA_START = "action_camera_start";

    public static final String PAGE_ME_MY_FAMILY = "app_me_my_family";

    public static final String PAGE_ME_ADD_FAMILY = "app_me_add_family";

    /**
     * A separate action from PAGE_ME_ADD_FAMILY; the trailing 2 is part of the value, so each one
     * needs its own filter entry.
     */
    public static final String PAGE_ME_ADD_FAMILY2 = "app_me_add_family2";

    public static final String PAGE_ME_FAMILY_DETAIL = "app_me_family_detail";

    public static final String PAGE_ME_FAMILY_SHARE_DEVICE = "app_me_family_share_device";

    public static final String PAGE_MAIN = "app_main";

    public static final String PAGE_DEVICE_SHARE_SELECT_DEVICE = "app_device_share_select_device";

    /**
     * The _NEW smart scene actions have values distinct from PAGE_SMART_SCENE_LIST and
     * PAGE_SMART_SCENE_ADD, so the two sets resolve through different filter entries.
     */
    public static final String PAGE_SMART_SCENE_LIST_NEW = "app_smart_scene_list_new";
    public static final String PAGE_SMART_SCENE_ADD_NEW = "app_smart_scene_add_new";
    public static final String PAGE_SMART_SCENE_CONDITION_OR_ACTION = "app_smart_scene_condition_or_action";
    public static final String PAGE_SMART_SCENE_CONDITION_TIMING = "app_smart_scene_condition_timing";
    public static final String PAGE_SMART_SCENE_ACTION_SCENE = "app_smart_scene_action_scene";
    public static final String PAGE_SMART_SCENE_DEVICE_ATTRIBUTE = "app_smart_scene_device_attribute";
    public static final String PAGE_SMART_SCENE_DEVICE_ATTRIBUTE_NUMBER="app_smart_scene_device_attribute_number";

    /**
     * 登录界面
     */
    public static final String PAGE_LOGIN = "app_login";

    /**
     * 新手引导
     */
    public static final String PAGE_GUIDE = "app_guide";

    /**
     * 添加设备
     */
    public static final String PAGE_ADD_GUIDE = "app_add_guide";

    /**
     * 注册账号
     */
    public static final String PAGE_REGISTER = "app_register";

    /**
     * 信息详情
     */
    public static final String PAGE_INFO_DETAIL = "app_info_detail";

    /**
     * 忘记密码
     */
    public static final String PAGE_FIND_PWD = "app_find_pwd";

    /**
     * 注册确认密码
     */
    public static final String PAGE_REG_CONFIRM = "app_reg_confirm";

    /**
     * 注册完成
     */
    public static final String PAGE_REG_FINISH = "app_reg_finish";

    /**
     * 网页
     */
    public static final String PAGE_WEB = "app_web";

    /**
     * 设备配网步骤
     */
    public static final String PAGE_BIND_STEP = "app_bind_step";

    /**
     * 配网失败原因
     */
    public static final String PAGE_BIND_FAIL_REASON = "app_bind_fail_reason";

    /**
     * 通用DSL设备
     */
    public static final String PAGE_XML_DEVICE = "app_xml_device";

    /**
     * web设备控制
     */
    public static final String PAGE_WEB_DEVICE = "app_web_device";

    /**
     * 设备成员
     */
    public static final String PAGE_DEVICE_USERS = "app_device_users";

    /**
     * 主机帮助
     */
    public static final String PAGE_HOST_HELP = "app_host_help";

    /**
     * 分享设备
     */
    public static final String PAGE_SHARE_DEVICE = "app_share_device";

    /**
     * 设备分类列表
     */
    public static final String PAGE_CATEGORY_LIST = "app_category_list";

    /**
     * 我的账户
     */
    public static final String PAGE_MY_ACCOUNT ="app_my_account";

    /**
     * 扫一扫
     */
    public static final String PAGE_SCAN_CODE = "app_scan_code";

    /**
     * 售后服务
     */
    public static final String PAGE_SAILED_SERVICE = "app_sailed_service";
    /**
     * 虚拟设备
     */
    public static final String PAGE_VIRTUAL = "app_virtual";

    /**
     * about
     */
    public static final String PAGE_ABOUT = "app_about";

    /**
     * nick
     */
    public static final String PAGE_NICK = "app_nick";
    /**
     * messagesetting
     */
    public static final String PAGE_MESSAGE_SETTING = "app_message_setting";
    /**
     * modify password
     */
    public static final String PAGE_MODIFY_PWD = "app_modify_pwd";

    /**
     * Builds an implicit intent for the given action and tags it with the app-name category; for
     * example, createIntent(PAGE_LOGIN) carries action app_login plus
     * ThirdPartyAppConfig.defaultAppName as a category.
     */
    public static Intent createIntent(String action) {
        Intent intent = new Intent(action);
        // Android resolves an implicit intent only to an activity whose filter lists every
        // category the intent carries, so the target filter must declare this app-name category
        // next to the action; when the intent is started with startActivity, the filter also needs
        // the default category.
        intent.addCategory(ThirdPartyAppConfig.defaultAppName);
        return intent;
    }
}
