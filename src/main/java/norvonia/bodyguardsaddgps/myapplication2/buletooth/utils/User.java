/*
 * Holds two string settings, isShake and isBat, as a plain mutable bean. Both start as "", which
 * LoginUtils also returns for missing keys.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.utils;

/**
 * 登录用户的设置，"true" 为开，"" 为关
 */
public class User {
    private String isShake = "";
    private String isBat = "";

    public String getIsShake() {
        return isShake;
    }

    public void setIsShake(String isShake) {
        this.isShake = isShake;
    }

    public String getIsBat() {
        return isBat;
    }

    public void setIsBat(String isBat) {
        this.isBat = isBat;
    }
}
