// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.dataentity.entity;

/**
 * A text with a value per language.
 */
public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();

    void setLocaleValue_zh_CN(String value);

    String getLocaleValue_zh_TW();

    void setLocaleValue_zh_TW(String value);

    String getLocaleValue_en();

    void setLocaleValue_en(String value);
}
