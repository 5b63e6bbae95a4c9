/*
 * Shared constants: three keys for flags stored in the SP file, and the request code 10000 used
 * when opening another page.
 */
package com.evvador.collect.common;

/**
 * @ClassName: IBConstants
 * @Description: 项目变量存放类
 */
public class IBConstants {
    /**
     * 当前软件运行的版本在SP文件的key
     */
    public static final String PROTOCOL_LAST_VERSION = "protocol_last_version";
    /**
     * 通行证是否打开过登录页在SP文件的key
     */
    public static final String PROTOCOL_FIRST_OPEN = "protocol_first_open";
    /**
     * 用户是否第一次进入在SP文件的key
     */
    public static final String FIRST_OPEN = "first_open";
    public static final int UT_REQUEST_CODE_TO_OTHER_PAGE_10000 = 10000;
}
