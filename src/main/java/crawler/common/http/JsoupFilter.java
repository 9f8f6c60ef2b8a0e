/*
 * Prunes a parsed jsoup Document in place using CSS selectors registered beforehand. Callers add
 * include and exclude selectors (or tags, classes and IDs that JsoupUtil turns into selectors) and
 * optionally root tags, then call filter. For each element with a root tag, the include pass
 * removes every direct child that does not match an include selector, sit under a match or contain
 * one. The exclude pass then removes every match of an exclude selector among the root's children
 * and their descendants. Root tags default to html, and the selector sets keep insertion order,
 * which is the order in which they are applied.
 */
package crawler.common.http;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsoupFilter {
    private static final Logger LOG = LoggerFactory.getLogger(JsoupFilter.class);

    private Set<String> filteringRootTags;
    private Set<String> includeFilters;
    private Set<String> excludeFilters;

    {
        filteringRootTags = new LinkedHashSet<>();
        filteringRootTags.add("html");

        includeFilters = new LinkedHashSet<>();
        excludeFilters = new LinkedHashSet<>();
    }

    public static String makeFilter(String selector, boolean inclusive) {
        // An inclusive filter matches the element, anything beneath it and any ancestor containing
        // it, so the path down to a match survives; e.g. "div.main" becomes "div.main, div.main *,
        // :has(div.main)". An exclusive filter stays as given, so only the match and its subtree
        // go.
        return inclusive ? selector + ", " + selector + " *, :has(" + selector + ")" : selector;
    }

    public void clearAllInclusiveFilters() {
        includeFilters.clear();
    }

    public void clearAllExclusiveFilters() {
        excludeFilters.clear();
    }

    public void clearAllFilters() {
        clearAllInclusiveFilters();
        clearAllExclusiveFilters();
    }

    public void addFilteringRootTags(String ... filteringRootTags) {
        if (null != filteringRootTags) Collections.addAll(this.filteringRootTags, filteringRootTags);
    }

    /**
     * With no arguments or null, the root set ends up empty and filter then changes nothing.
     */
    public void setFilteringRootTags(String ... filteringRootTags) {
        this.filteringRootTags.clear();
        addFilteringRootTags(filteringRootTags);
    }

    public void addIncludedFilters(String ... includedFilters) {
        // Duplicate selectors collapse in the set, so repeating one does not make it run twice.
        if (null != includedFilters) for (String includedFilter : includedFilters) Collections.addAll(includeFilters, makeFilter(includedFilter, true));
    }

    public void addIncludedTags(String ... includedTags) {
        if (null != includedTags) for (String tag : includedTags) includeFilters.add(makeFilter(JsoupUtil.makeTag(tag), true));
    }

    public void addIncludedTagClasses(String ... includedTagClasses) {
        if (null != includedTagClasses) for (String tagClass : includedTagClasses) includeFilters.add(makeFilter(JsoupUtil.makeClassAttr(tagClass), true));
    }

    public void addIncludedTagIDs(String ... includedTagIDs) {
        if (null != includedTagIDs) for (String tagID : includedTagIDs) includeFilters.add(makeFilter(JsoupUtil.makeIDAttr(tagID), true));
    }

    public void addExcludedFilters(String ... excludedFilters) {
        if (null != excludedFilters) for (String excludedFilter : excludedFilters) Collections.addAll(excludeFilters, makeFilter(excludedFilter, false));
    }

    public void addExcludedTags(String ... excludedTags) {
        if (null != excludedTags) for (String tag : excludedTags) excludeFilters.add(makeFilter(JsoupUtil.makeTag(tag), false));
    }

    public void addExcludedTagClasses(String ... excludedTagClasses) {
        if (null != excludedTagClasses) for (String tagClass : excludedTagClasses) excludeFilters.add(makeFilter(JsoupUtil.makeClassAttr(tagClass), false));
    }

    public void addExcludedTagIDs(String ... excludedTagIDs) {
        if (null != excludedTagIDs) for (String tagID : excludedTagIDs) excludeFilters.add(makeFilter(JsoupUtil.makeIDAttr(tagID), false));
    }

    public void filter(Document doc) {
        Elements rootElements;
        Elements childElements, childElementsToRetain, childElementsToRemove;
        
        for (String filteringRootTag : filteringRootTags) {
            rootElements = doc.getElementsByTag(filteringRootTag);
            
            if (null != rootElements && rootElements.size() > 0) {
                for (Element rootElement : rootElements) {
                    if (includeFilters.size() > 0) {
                        childElements = rootElement.children();

                        if (null != childElements && childElements.size() > 0) {
                            // The children list doubles as the removal list: each selector's
                            // matches are taken out of it, and whatever is left after all
                            // selectors is detached.
                            childElementsToRemove = childElements;

                            for (String selector : includeFilters) {
                                if (0 == childElementsToRemove.size()) break;  // nothing left to process

                                // Elements.select searches each remaining child and its
                                // descendants, but only matches that are themselves in the list
                                // shrink it; e.g. under root html with include div.main, body
                                // survives through :has while head is removed.
                                childElementsToRetain = childElementsToRemove.select(selector);

                                for (Element childElementToRetain : childElementsToRetain) {
                                    childElementsToRemove.remove(childElementToRetain);
                                }
                            }

                            for (Element childElementToRemove : childElementsToRemove) {
                                // Skips elements already detached from the document by an earlier
                                // removal.
                                if (null != childElementToRemove.ownerDocument()) {
                                    if (LOG.isDebugEnabled())
                                        LOG.debug("Removing non-included element: {}", childElementToRemove.toString());
                                    childElementToRemove.remove();
                                }
                            }
                        }
                    }

                    if (excludeFilters.size() > 0) {
                        // Children are read again because the include pass may have removed some.
                        childElements = rootElement.children();

                        if (null != childElements && childElements.size() > 0) {
                            for (String selector : excludeFilters) {
                                // Matches can be nested, so removing an outer match detaches the
                                // inner ones, which the ownerDocument check below then skips.
                                childElementsToRemove = childElements.select(selector);

                                for (Element childElementToRemove : childElementsToRemove) {
                                    if (null != childElementToRemove.ownerDocument()) {
                                        if (LOG.isDebugEnabled())
                                            LOG.debug("Removing excluded element: {}", childElementToRemove.toString());
                                        childElementToRemove.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
