// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.url;

/**
 * The address of the web client: the setting domain.contexturl (a system property).
 */
public final class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("domain.contexturl", "http://localhost:8080/ierp");
    }
}
