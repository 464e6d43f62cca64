/*
 * Holds three text values describing a device: phone brand, SDK version and Android version. They
 * are set and read through plain accessors with no checks, so any of them may be null.
 */
package valsalor.com.bean;

public class AndroidVersion {
    private String phoneBrand; // 手机品牌
    private String androidSdk; // Android的Sdk版本信息
    /**
     * Stays null until setAndroidVersion is called, and nothing here keeps it consistent with
     * androidSdk.
     */
    private String androidVersion;

    public String getAndroidSdk() {
        return androidSdk;
    }

    public void setAndroidSdk(String androidSdk) {
        this.androidSdk = androidSdk;
    }

    public String getPhoneBrand() {
        return phoneBrand;
    }

    public void setPhoneBrand(String phoneBrand) {
        this.phoneBrand = phoneBrand;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

}
