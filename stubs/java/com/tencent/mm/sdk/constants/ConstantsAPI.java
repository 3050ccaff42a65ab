// Stand-in for WeChat SDK's ConstantsAPI: the command type of a pay request and response.
package com.tencent.mm.sdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;
}
