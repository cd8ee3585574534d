/*
 * Build constants: the server host and port that MainActivity passes to SocketManager.Init, and
 * the locale MainActivity forces on every launch.
 */
package com.belsatia.smartcolu_en.Common;

import java.util.Locale;

public class Define {

    //テストモード
    public static final boolean TEST_BUILD = true;
    public static final String TEST_BUILD_DATE = "2018_0912_1345";

    //接続先URL
    public static final String CONNECT_URL = "server.example";

    //ポート
    public static final int CONNECT_PORT = 1070;

    //言語固定
    public static Locale CUSTOM_SET_LANGUAGE = Locale.ENGLISH;

}
