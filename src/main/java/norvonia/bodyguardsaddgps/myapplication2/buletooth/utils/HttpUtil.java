/*
 * Builds the backend endpoint URLs once, at class load, from the server.url system property. The
 * value must end with "/" because each path is appended directly.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.utils;

/**
 * 后台接口地址。服务器地址是一项设置：系统属性 server.url
 */
public class HttpUtil {
    public static final String SERVER = System.getProperty("server.url", "http://127.0.0.1:18088/");
    public static final String url_saveSetting = SERVER + "saveSetting";
    public static final String url_getPing = SERVER + "getPing";
    public static final String url_editPing = SERVER + "editPing";
}
