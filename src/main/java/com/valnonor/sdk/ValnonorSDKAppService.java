/*
 * Process-wide static fields for the logged-in user, device, and app, game and channel ids; all
 * are null until assigned.
 */
package com.valnonor.sdk;

import com.valnonor.sdk.domain.DeviceInfo;
import com.valnonor.sdk.domain.UserInfo;

/**
 * SDK状态，由初始化和登录填写
 */
public class ValnonorSDKAppService {

    public static UserInfo userInfo; //登录用户
    public static DeviceInfo deviceInfo; //设备信息
    public static String appId;
    public static String gameId;
    public static String agentId; //渠道id
}
