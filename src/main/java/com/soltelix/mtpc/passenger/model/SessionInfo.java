/*
 * Plain holder for a user's ids, phone number, nickname, int sex and LineInfo list, with no logic.
 */
package com.soltelix.mtpc.passenger.model;

import java.util.List;

public class SessionInfo {

    /**
     * 乘客ID
     */
    public long userId;

    /**
     * 百度账号ID
     */
    public String baiduUserId;

    /**
     * 手机号
     */
    public String phoneNumber;

    /**
     * 昵称
     */
    public String nickname;

    /**
     * 性别
     */
    public int sex;

    /*所有专线*/
    public List<LineInfo> allLines;

}
