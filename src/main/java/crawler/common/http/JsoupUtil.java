/*
 * Lower-cases tag names and prefixes class and ID names with "." or "#" unless already present,
 * producing jsoup selectors.
 */
package crawler.common.http;

public class JsoupUtil {
    public static String makeTag(String tag) {
        return tag.toLowerCase();
    }

    public static String makeClassAttr(String classAttr) {
        return classAttr.startsWith(".") ? classAttr : "." + classAttr;
    }

    public static String makeIDAttr(String idAttr) {
        return idAttr.startsWith("#") ? idAttr : "#" + idAttr;
    }


}
