// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.entity;

import java.util.Objects;

/**
 * zh_CN, zh_TW and en values of a text; the current language is zh_CN.
 */
public class LocaleString implements ILocaleString {
    private String zhCN;
    private String zhTW;
    private String en;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.zhCN = value;
    }

    /** A copy of another text, or an empty one for null. */
    public static LocaleString copyOf(ILocaleString other) {
        LocaleString copy = new LocaleString();
        if (other != null) {
            copy.zhCN = other.getLocaleValue_zh_CN();
            copy.zhTW = other.getLocaleValue_zh_TW();
            copy.en = other.getLocaleValue_en();
        }
        return copy;
    }

    @Override
    public String getLocaleValue() {
        return zhCN;
    }

    @Override
    public void setLocaleValue(String value) {
        this.zhCN = value;
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return zhCN;
    }

    @Override
    public void setLocaleValue_zh_CN(String value) {
        this.zhCN = value;
    }

    @Override
    public String getLocaleValue_zh_TW() {
        return zhTW;
    }

    @Override
    public void setLocaleValue_zh_TW(String value) {
        this.zhTW = value;
    }

    @Override
    public String getLocaleValue_en() {
        return en;
    }

    @Override
    public void setLocaleValue_en(String value) {
        this.en = value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ILocaleString)) {
            return false;
        }
        ILocaleString other = (ILocaleString) o;
        return Objects.equals(zhCN, other.getLocaleValue_zh_CN()) && Objects.equals(zhTW, other.getLocaleValue_zh_TW())
                && Objects.equals(en, other.getLocaleValue_en());
    }

    @Override
    public int hashCode() {
        return Objects.hash(zhCN, zhTW, en);
    }

    @Override
    public String toString() {
        return zhCN == null ? "" : zhCN;
    }
}
