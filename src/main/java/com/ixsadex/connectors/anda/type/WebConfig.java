/*
 * Describes the configuration schema of a web-crawling connector entirely through annotations and
 * string constants. The outer class declares the connector's type, title and description and sets
 * defaults for fields it inherits. It also holds a nested properties object, which getProperties
 * returns as stored. Each setting in the nested class is a field whose annotations give its schema
 * name, title, description, default, numeric range and display hints, while class-level group
 * annotations sort those names into labeled sections. Names, texts and defaults live in constants
 * so one value can feed both a field annotation and a group list, and each such constant must stay
 * a compile-time constant because annotation attributes accept nothing else.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.BooleanProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.NumberProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;
import com.ixsadex.connectors.anda.config.AndaBaseProps;
import com.ixsadex.connectors.anda.config.AndaCommonProps;
import com.ixsadex.connectors.config.BaseConfig;
import com.ixsadex.connectors.config.CommonSchemaPropertyMetadata;

import java.util.List;

/**
 * The schema's type and description come from the constants below, but its title is a separate
 * literal, so changing TITLE does not change it. The three overrides set defaults on fields this
 * class inherits: category, type_description and parserId, the last fixed to the literal
 * "_system". Override targets are matched by the string in field, so the compiler does not catch a
 * misspelled or renamed field name there.
 */
@Annotations.Schema(
    type = WebConfig.TYPE,
    title = "Web",
    description = WebConfig.DESCRIPTION
)
@SchemaPropertyOverrides(values = {
    @SchemaPropertyOverride(field = "category", defaultValue = WebConfig.CATEGORY),
    @SchemaPropertyOverride(field = "type_description", defaultValue = WebConfig.TYPE_DESCRIPTION),
    @SchemaPropertyOverride(field = "parserId", defaultValue = "_system")
})
public class WebConfig extends BaseConfig {
  // Feeds the type attribute of the schema annotation above; like every constant read by an
  // annotation it must be initialized from literals or other constants, or the class will not
  // compile.
  public static final String TYPE = "Web-connector";
  // Becomes the default of the inherited category field through the class-level override, not
  // through any field initializer.
  public static final String CATEGORY = "Web";
  public static final String TITLE = "Web";
  public static final String DESCRIPTION = "Connector for websites and web-based content resources.";
  // Aliases DESCRIPTION; because both are static final Strings initialized from constants, the
  // alias is still a constant expression and can be used in the override annotation.
  public static final String TYPE_DESCRIPTION = DESCRIPTION;
  // These five texts are used as group labels in the nested class's group annotation, while other
  // labels there, such as "Link Discovery", are written as literals. Being protected, they can be
  // reused by code in this package or by subclasses.
  protected static final String CRAWL_AUTHORIZATION = "Crawl Authorization";
  protected static final String JS_EVALUATION = "Javascript Evaluation";
  protected static final String CREDENTIAL_PROPERTY = "Credential properties";
  protected static final String CRAWLER_ID = "Crawler ID";
  protected static final String DOCUMENT_PARSING = "Document Parsing";
  //A start link is a URL, and the connector will crawl through all the links that are on the start link(s)
  public static final String START_LINKS_DESCRIPTION = "A start link is a URL, and the connector will "
      +"crawl through all the links that are on the start link(s), e.g., http://localhost:62776/src/";
  // Each setting follows one pattern: a _PROP constant with the bare name, _TITLE and _DESC texts,
  // and often a _DEFAULT. The schema name is "f." plus the _PROP value, and the group annotation
  // builds the same "f." + constant string, so renaming the constant moves both together, while a
  // hand-typed name in either place would fall out of step. Defaults are strings even for numbers
  // and booleans because the annotations take defaultValue as a String.
  public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";
  public static final String MAX_SIZE_BYTES_TITLE = "Max file size (bytes)";
  public static final String MAX_SIZE_BYTES_DESC = "Maximum size, in bytes, of a document to fetch.";
  // 4194304 is 4 × 1024 × 1024 bytes, that is 4 MiB.
  public static final String MAX_SIZE_BYTES_DEFAULT = "4194304";
  public static final String TIMEOUT_MS_PROP = "timeoutMS";
  public static final String TIMEOUT_MS_TITLE = "Connection timeout (ms)";
  public static final String TIMEOUT_MS_DESC = "Time in milliseconds to wait for server response.";
  // 10000 ms gives the server 10 seconds to respond.
  public static final String TIMEOUT_MS_DEFAULT = "10000";
  public static final String REQUEST_RETRY_COUNT_PROP = "requestRetryCount";
  public static final String REQUEST_RETRY_COUNT_TITLE = "Request Retry Count";
  public static final String REQUEST_RETRY_COUNT_DESC = "If an http request fails, retry up to this many times before giving up. If set to 0, requests will not be retried. This is useful in situations where your crawls are failing with errors like \"The target server failed to respond\".";
  // A default of 0 means no retries at all; the field's minimum of 0 keeps negative counts out of
  // the schema.
  public static final String REQUEST_RETRY_COUNT_DEFAULT = "0";
  public static final String DEFAULT_CHAR_SET_PROP = "defaultCharSet";
  public static final String DEFAULT_CHAR_SET_TITLE = "Default character set";
  public static final String DEFAULT_CHAR_SET_DESC = "Default character set to use when one is not declared in the HTTP headers.";
  // Fallback charset, which the description applies only when the HTTP headers declare none.
  public static final String DEFAULT_CHAR_SET_DEFAULT = "UTF-8";
  public static final String DEFAULT_MIME_TYPE_PROP = "defaultMIMEType";
  public static final String DEFAULT_MIME_TYPE_TITLE = "Default MIME type";
  public static final String DEFAULT_MIME_TYPE_DESC = "Default MIME type to use when one is not declared in the HTTP headers.";
  // The schema name f.obeyCharSet comes from this constant; the Java field it annotates is spelled
  // obeyCharset, and only the constant decides which name the schema shows.
  public static final String OBEY_CHAR_SET_PROP = "obeyCharSet";
  public static final String OBEY_CHAR_SET_TITLE = "Obey server-supplied charset";
  public static final String OBEY_CHAR_SET_DESC = "Use the encoding sent by the web server (if any) when parsing content." + " If unset, Fusion will try to guess the character set when parsing.";
  public static final String OBEY_CHAR_SET_DEFAULT = "true";
  // Declared apart from the other MIME-type constants but used with them on defaultMIMEType;
  // application/octet-stream is the generic binary content type.
  public static final String DEFAULT_MIME_TYPE_DEFAULT = "application/octet-stream";
  // Sitemaps serve only as a source of links to discover; per the description, rules found inside
  // them are not applied.
  public static final String SITEMAP_URLS_PROP = "sitemapURLs";
  public static final String SITEMAP_URLS_TITLE = "Sitemap URLs";
  public static final String SITEMAP_URLS_DESC = "URLs for sitemaps, to be used a basis for link discovery."
          + " Rules found in sitemaps will not be processed.";
  // Carried as one string with a link per line rather than as a list, and its field carries the
  // "lengthy" hint.
  public static final String BULK_START_LINKS_PROP = "bulkStartLinks";
  public static final String BULK_START_LINKS_TITLE = "Bulk Start Links";
  public static final String BULK_START_LINKS_DESC = "If a large number of start links must be defined, you can provide them here. One link per line.";
  // Holds only a file name; the directory it must sit in is given by the path pattern in the
  // description.
  public static final String CREDENTIALS_FILE_PROP = "credentialsFile";
  public static final String CREDENTIALS_FILE_TITLE = "Authentication credentials filename";
  public static final String CREDENTIALS_FILE_DESC = "Name of the file that contains the credentials for sites that require authentication to access."
      +" This file must be located in '$FUSION_HOME/data/connectors/container/lucid.web/<datasourceID>'.";
  // This and the next two flags normalize discovered link URLs. Their defaults are false, false
  // and true, so by default no slash is added, queries are kept and only anchors are removed
  // before a link is queued.
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_PROP = "appendTrailingSlashToLinks";
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_TITLE = "Add trailing slash to link URLs";
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_DESC = "If true, a trailing '/' will be added to link URLs when the URL does not end in a dot ('.').";
  public static final String APPEND_TRAILING_SLASH_TO_LINKS_DEFAULT = "false";
  public static final String DISCARD_LINK_URL_QUERIES_PROP = "discardLinkURLQueries";
  public static final String DISCARD_LINK_URL_QUERIES_TITLE = "Discard queries in link URLs";
  public static final String DISCARD_LINK_URL_QUERIES_DESC = "If true, query parameters found in URLs will be removed before being added to the discovery queue.";
  public static final String DISCARD_LINK_URL_QUERIES_DEFAULT = "false";
  public static final String DISCARD_LINK_URL_ANCHORS_PROP = "discardLinkURLAnchors";
  public static final String DISCARD_LINK_URL_ANCHORS_TITLE = "Discard anchors in link URLs";
  public static final String DISCARD_LINK_URL_ANCHORS_DESC = "If true, anchors found in URLs will be "
          + "removed before being added to the discovery queue.";
  public static final String DISCARD_LINK_URL_ANCHORS_DEFAULT = "true";
  // Default false keeps link extraction after all other document processing; true moves it before
  // that processing.
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_PROP = "scrapeLinksBeforeFiltering";
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_TITLE = "Scrape links before filtering";
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_DESC = "If true, links will be extracted from "
          + "documents before any other document processing has ocurred. By default, links are extracted after all other document processing.";
  public static final String SCRAPE_LINKS_BEFORE_FILTERING_DEFAULT = "false";
  // Switches JavaScript evaluation on; the settings grouped with it under JS_EVALUATION in the
  // nested class sit beside it, and several of their descriptions say they apply only when it is
  // on.
  public static final String CRAWL_JS_PROP = "crawlJS";
  public static final String CRAWL_JS_TITLE = "Evaluate Javascript";
  public static final String CRAWL_JS_DESC = "Evaluate JavaScript on web pages when crawling. "
          + "This makes it possible for the Web fetcher to extract content from pages that is only available after"
          + " JavaScript has prepared the document, but it may make the crawl slower because JavaScript loading "
          + "can be time consuming.";
  public static final String CRAWL_JS_DEFAULT = "false";
  // Separate from crawlJS: per its description it affects only SAML/SmartForm login pages, and
  // only when such an authentication entry is configured.
  public static final String JS_ENABLED_AUTH_PROP = "jsEnabledAuth";
  public static final String JS_ENABLED_AUTH_TITLE = "Evaluate JavaScript during SmartForms/SAML Login";
  public static final String JS_ENABLED_AUTH_DESC = "Evaluate JavaScript when doing SAML/SmartForm authentication."
          + " This is only applicable if you have specified a SmartForms/SAML Authentication element in the \"Crawl Authentication\" area.";
  public static final String JS_ENABLED_AUTH_DEFAULT = "false";
  // 20000 ms is 20 seconds. The field accepts -1 to 180000, where -1 means a page load may take
  // indefinitely and 180000 ms is the 3-minute maximum the description names.
  public static final String JS_TIMEOUT_PROP = "jsPageLoadTimeout";
  public static final String JS_TIMEOUT_TITLE = "Timeout";
  public static final String JS_TIMEOUT_DESC = "The time to wait in milliseconds for a page load to complete. "
          + "If the timeout is -1, page loads can be indefinite. "
          + "Maximum: 180,000ms i.e. 3 minutes";
  public static final String JS_TIMEOUT_DEFAULT = "20000";
  // Same 20-second default and -1 to 180000 range as the page-load timeout; here the value decides
  // after how long an AJAX request stops counting as pending.
  public static final String JS_AJAX_TIMEOUT_PROP = "jsAjaxTimeout";
  public static final String JS_AJAX_TIMEOUT_TITLE = "AJAX Timeout";
  public static final String JS_AJAX_TIMEOUT_DESC = "The time in milliseconds after which an AJAX "
          + "request will be ignored when considering whether all AJAX requests have completed. "
          + "Maximum: 180,000ms i.e. 3 minutes";
  public static final String JS_AJAX_TIMEOUT_DEFAULT = "20000";
  // Default 20000 ms; per the description -1 lets an asynchronous script run without limit.
  public static final String JS_SCRIPT_TIMEOUT_PROP = "jsScriptTimeout";
  public static final String JS_SCRIPT_TIMEOUT_TITLE = "Script Timeout";
  public static final String JS_SCRIPT_TIMEOUT_DESC = "The time to wait in milliseconds wait for "
          + "an asynchronous script to finish execution. If the timeout is -1, then the script will be allowed to run indefinitely. "
          + "Maximum: 30,000ms";
  public static final String JS_SCRIPT_TIMEOUT_DEFAULT = "20000";

  // 5000 ms gives the browser 5 seconds to quit before its process is killed.
  public static final String QUIT_TIMEOUT_DEFAULT = "5000";
  public static final String QUIT_TIMEOUT_PROP = "quitTimeoutMs";
  public static final String QUIT_TIMEOUT_TITLE = "Web Driver Quit Timeout (milliseconds)";
  public static final String QUIT_TIMEOUT_DESC = "The amount of time to wait for a web browser to quit before killing the browser process.";

  // Defaults to true, so waiting for pending AJAX requests is on unless switched off; per their
  // descriptions, the min and max wait settings below only matter while it is on.
  public static final String USE_REQUESTCOUNTER_PROP = "useRequestCounter";
  public static final String USE_REQUESTCOUNTER_TITLE = "Use Request Counter";
  public static final String USE_REQUESTCOUNTER_DESC = "Use the request counter plugin to wait for all pending ajax requests to be complete before loading the page contents.";
  public static final String USE_REQUESTCOUNTER_DEFAULT = "true";
  // Example with the default 5000: if a page first reports 0 pending requests, the wait continues
  // for up to 5 seconds in case a non-zero count appears; once a non-zero count has been seen, the
  // next 0 is taken to mean the page has finished loading.
  public static final String REQUEST_COUNTER_MIN_WAIT_MS_DEFAULT = "5000";
  public static final String REQUEST_COUNTER_MIN_WAIT_MS_PROP = "requestCounterMinWaitMs";
  public static final String REQUEST_COUNTER_MIN_WAIT_MS_TITLE = "Request counter min wait (ms)";
  public static final String REQUEST_COUNTER_MIN_WAIT_MS_DESC = "When the requestcounter is enabled, " +
          "often early on the requestcount may say there are 0 pending requests... but there may " +
          "still be ajax requests that haven't run yet. This parameter provides a certain time in " +
          "milliseconds to wait for a non-zero count to be returned. " +
          "If a requestcount is non-zero at any point, then the next requestcount = 0 " +
          "is assumed to signify this page is done loading.";
  // Gives the count 20 seconds to fall to 0 before giving up; the field's minimum of 1 keeps a
  // zero maximum out of the schema.
  public static final String REQUEST_COUNTER_MAX_WAIT_MS_DEFAULT = "20000";
  public static final String REQUEST_COUNTER_MAX_WAIT_MS_PROP = "requestCounterMaxWaitMs";
  public static final String REQUEST_COUNTER_MAX_WAIT_MS_TITLE = "Request counter max wait (ms)";
  public static final String REQUEST_COUNTER_MAX_WAIT_MS_DESC = "The request counter plugin counts " +
          "active ajax requests after a page was loaded until there are no more pending ajax requests. " +
          "This parameter says how long to wait in milliseconds for the requestcount to go to 0 before giving up.";

  // This and the two other browser settings marked deprecated are kept only so older
  // configurations still validate, and their fields carry the "hidden" hint.
  public static final String USE_FIREFOX_PROP = "useFirefox";
  public static final String USE_FIREFOX_TITLE = "Use Firefox [DEPRECATED]";
  public static final String USE_FIREFOX_DESC = "This property is no longer in use, " +
          "and is only in place due to backwards compatible configuration validation purposes.";
  public static final String USE_FIREFOX_DEFAULT = "false";
  public static final String FIREFOX_HEADLESS_BROWSER_PROP = "firefoxHeadlessBrowser";
  public static final String FIREFOX_HEADLESS_BROWSER_TITLE = "Run Firefox in Headless Mode [DEPRECATED]";
  public static final String FIREFOX_HEADLESS_BROWSER_DESC = "This property is no longer in use, " +
          "and is only in place due to backwards compatible configuration validation purposes.";
  public static final String FIREFOX_HEADLESS_BROWSER_DEFAULT = "true";
  public static final String FIREFOX_BINARY_PATH_PROP = "firefoxBinaryPath";
  public static final String FIREFOX_BINARY_PATH_TITLE = "Firefox Custom Binary Path [DEPRECATED]";
  public static final String FIREFOX_BINARY_PATH_DESC = "This property is no longer in use, " +
          "and is only in place due to backwards compatible configuration validation purposes.";
  // Breaks the naming pattern: this name constant has no _PROP suffix, yet it is used the same
  // way, with "f." prepended in both the field annotation and the group list.
  public static final String USE_HIGH_PERF_JS_EVAL = "useHighPerfJsEval";
  public static final String USE_HIGH_PERF_JS_EVAL_TITLE = "High Performance Mode";
  public static final String USE_HIGH_PERF_JS_EVAL_DESC = "If you select this, JavaScript will be evaluated "
          + "using a high performance browser. This step requires that you run a prerequisite installation script "
          + "\"$FusionInstallHome/bin/install-high-perf-web-deps.sh\" (or \"$FusionInstallHome/bin/install-high-perf-web-deps.sh\" " +
          "for Windows). This must be run on all Fusion nodes and will requires root/sudo/admin privileges.";
  public static final String USE_HIGH_PERF_JS_EVAL_DEFAULT = "false";
  // Optional; the description states that when it is left empty the driver looks for the browser
  // in the usual install locations.
  public static final String CHROME_BINARY_PATH_PROP = "chromeBinaryPath";
  public static final String CHROME_BINARY_PATH_TITLE = "Google Chrome Binary Path";
  public static final String CHROME_BINARY_PATH_DESC = "Applicable only when \"Evaluate JavaScript\" and \"Use Google Chrome\" are both "
          + "selected, specify a Chrome executable path to use. For example: \"/home/myuser/Downloads/chromium/chrome\". "
          + "If not specified, chromedriver will find chrome in typically installed system location(s) and as a last "
          + "resort will try to use environment variable.";
  // A single free-form string of extra arguments rather than a list.
  public static final String CHROME_EXTRA_COMMAND_LINE_ARGS_PROP = "chromeExtraCommandLineArgs";
  public static final String CHROME_EXTRA_COMMAND_LINE_ARGS_TITLE = "Google Chrome Extra Command Line Options";
  public static final String CHROME_EXTRA_COMMAND_LINE_ARGS_DESC = "Specify additional command line arguments to add to the chromium executable when it is run.";

  // Defaults to true; the description requires it to stay on when the server has no desktop
  // interface.
  public static final String HEADLESS_BROWSER_PROP = "headlessBrowser";
  public static final String HEADLESS_BROWSER_TITLE = "Headless Browser (high perf mode only)";
  public static final String HEADLESS_BROWSER_DESC = "Applicable only when \"Evaluate JavaScript\" and "
          + "\"High Performance Mode\" are both selected, deselect this checkbox if you want to actually see browser windows display while fetchers process web pages. "
          + "Otherwise, if selected, browsers will run in \"headless\" mode which means they will run in the background. "
          + "If running on a server with no desktop interface, this must stay selected.";
  public static final String HEADLESS_BROWSER_DEFAULT = "true";
  // Per the description, screenshots go into a field named screenshot_bin, so the index schema
  // needs a matching binary field or indexing fails.
  public static final String TAKE_SCREENSHOT_PROP = "takeScreenshot";
  public static final String TAKE_SCREENSHOT_TITLE = "Index a screenshot of rendered page (high perf mode only)";
  public static final String TAKE_SCREENSHOT_DESC = "Applicable only when \"Evaluate JavaScript\" and "
          + "\"High Performance\" are both selected, take a screenshot of the fully rendered page and index it. "
          + "Screenshots will be indexed in a field called \"screenshot_bin\". You must make sure your schema "
          + "specifies this field as a binary field or indexing will fail. To add this, go to System -> Solr Config -> Managed Schema then add "
          + "<dynamicField indexed=\"true\" name=\"*_bin\" stored=\"true\" type=\"binary\"/>";
  public static final String TAKE_SCREENSHOT_DEFAULT = "false";
  public static final String SCREENSHOT_FULLSCREEN_PROP = "screenshotFullscreen";
  public static final String SCREENSHOT_FULLSCREEN_TITLE = "Screenshots Full Screen (high perf mode only)";
  public static final String SCREENSHOT_FULLSCREEN_DESC = "When taking a screenshot, capture the full screen.";
  public static final String SCREENSHOT_FULLSCREEN_DEFAULT = "false";
  // Width, height and device scale factor below declare no schema default; the 800, 600 and 1
  // named in their descriptions are not set by these annotations.
  public static final String VIEWPORT_WIDTH_PROP = "viewportWidth";
  public static final String VIEWPORT_WIDTH_TITLE = "Viewport Width (high perf mode only)";
  public static final String VIEWPORT_WIDTH_DESC = "Set an optional browser viewport width. If not specified, will default to 800.";
  public static final String VIEWPORT_HEIGHT_PROP = "viewportHeight";
  public static final String VIEWPORT_HEIGHT_TITLE = "Viewport Height (high perf mode only)";
  public static final String VIEWPORT_HEIGHT_DESC = "Set an optional browser viewport height. If not specified, will default to 600.";
  public static final String DEVICE_SCREEN_FACTOR_PROP = "deviceScreenFactor";
  public static final String DEVICE_SCREEN_FACTOR_TITLE = "Device Screen Factor (high perf mode only)";
  public static final String DEVICE_SCREEN_FACTOR_DESC = "Set an optional browser device screen factor.  If not specified, will default to 1 (no scaling).";
  // Per their descriptions, the mobile screen width and height below only matter when this flag is
  // on.
  public static final String SIMULATE_MOBILE_PROP = "simulateMobile";
  public static final String SIMULATE_MOBILE_TITLE = "Simulate mobile (high perf mode only)";
  public static final String SIMULATE_MOBILE_DESC = "Simulate a mobile device";
  public static final String SIMULATE_MOBILE_DEFAULT = "false";
  public static final String MOBILE_SCREEN_WIDTH_PROP = "mobileScreenWidth";
  public static final String MOBILE_SCREEN_WIDTH_TITLE = "Mobile screen width (Only used for simulate mobile)";
  public static final String MOBILE_SCREEN_WIDTH_DESC = "If simulate mobile is checked, this species the device's" +
      "emulated screen width.";
  public static final String MOBILE_SCREEN_HEIGHT_PROP = "mobileScreenHeight";
  public static final String MOBILE_SCREEN_HEIGHT_TITLE = "Mobile screen height (Only used for simulate mobile)";
  public static final String MOBILE_SCREEN_HEIGHT_DESC = "If simulate mobile is checked, this species the device's" +
      "emulated screen height.";
  // 250 ms of further waiting, added after document.readyState is complete and no Ajax is pending,
  // before the page contents are emitted.
  public static final String JS_EXTRA_LOAD_TIME_MS_PROP = "extraLoadTimeMs";
  public static final String JS_EXTRA_LOAD_TIME_MS_TITLE = "Extra time to wait for content after page load (ms)";
  public static final String JS_EXTRA_LOAD_TIME_MS_DESC = "The JavaScript evaluation process will first wait "
          + "for the DOM 'document.readyState' to be set to 'complete'; then it will wait until "
          + "there are no more pending Ajax before emitting the page’s contents. "
          + "Use this property to wait an additional number of milliseconds before emitting the contents. "
          + "This gives background JavaScript routines a chance to finish rendering the page before the contents is emitted.";
  public static final String JS_EXTRA_LOAD_TIME_MS_DEFAULT = "250";
  // Cuts the extra wait short once the page grows by this many characters. With the default 0, any
  // growth ends the wait, and per the description it only comes into play when extraLoadTimeMs is
  // above 0.
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_PROP = "extraPageLoadDeltaChars";
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_TITLE = "Stop waiting for extraLoadTimeMs if page size increases by this many bytes.";
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DESC = "This parameter is used when the "
          + "\"Extra time to wait for content after page load (ms)\" parameter is > 0. It will stop "
          + "the additional wait time if it sees the web page's content grows by at least this many characters. "
          + "If set to 0 (the default) any increase in character count indicates the page load is finished.";
  public static final String JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DEFAULT = "0";
  // All robots settings default to being obeyed: robots.txt rules, its Crawl-Delay, meta tags and
  // headers, and link nofollow attributes each have a default of true.
  public static final String OBEY_ROBOTS_PROP = "obeyRobots";
  public static final String OBEY_ROBOTS_TITLE = "Obey robots.txt";
  public static final String OBEY_ROBOTS_DESC = "If true, Allow, Disallow and other rules found in a robots.txt file will be obeyed.";
  public static final String OBEY_ROBOTS_DEFAULT = "true";
  public static final String OBEY_ROBOTS_DELAY_PROP = "obeyRobotsDelay";
  public static final String OBEY_ROBOTS_DELAY_TITLE = "Obey robots.txt Crawl-Delay";
  public static final String OBEY_ROBOTS_DELAY_DESC = "If true, Crawl-Delay rules in robots.txt will be obeyed. "
          + "Disabling this option will speed up crawling, but is considered negative behavior for sites you do not control.";
  public static final String OBEY_ROBOTS_DELAY_DEFAULT = "true";
  public static final String OBEY_ROBOTS_META_PROP = "obeyRobotsMeta";
  public static final String OBEY_ROBOTS_META_TITLE = "Obey robots meta tags and headers";
  public static final String OBEY_ROBOTS_META_DESC = "If true, rules like 'noindex', 'nofollow' and others found in a robots meta tag on a page or in the headers of the HTTP response are obeyed.";
  public static final String OBEY_ROBOTS_META_DEFAULT = "true";
  public static final String OBEY_LINK_NOFOLLOW_DEFAULT = "true";
  public static final String OBEY_LINK_NOFOLLOW_PROP = "obeyLinkNofollow";
  public static final String OBEY_LINK_NOFOLLOW_TITLE = "Obey link nofollow attributes";
  public static final String OBEY_LINK_NOFOLLOW_DESC = "If true, rel='nofollow' on links are obeyed";

  // The four field-extraction lists copy matching elements into index fields named after the tag,
  // tag ID, tag class or selected element.
  public static final String TAG_FIELDS_PROP = "tagFields";
  public static final String TAG_FIELDS_TITLE = "Tag fields";
  public static final String TAG_FIELDS_DESC = "HTML tags of elements to put into their own field in the index."
          + " The field will have the same name as the tag.";
  public static final String TAG_ID_FIELDS_PROP = "tagIDFields";
  public static final String TAG_ID_FIELDS_TITLE = "Tag-ID fields";
  public static final String TAG_ID_FIELDS_DESC = "HTML tag IDs of elements to put into their own field in the index."
          + " The field will have the same name as the tag ID.";
  public static final String TAG_CLASS_FIELDS_PROP = "tagClassFields";
  public static final String TAG_CLASS_FIELDS_TITLE = "Tag-class fields";
  public static final String TAG_CLASS_FIELDS_DESC = "HTML tag classes of elements to put into their own field in the index."
          + " The field will have the same name as the tag class.";
  public static final String SELECTOR_FIELDS_PROP = "selectorFields";
  public static final String SELECTOR_FIELDS_TITLE = "Jsoup selector fields";
  public static final String SELECTOR_FIELDS_DESC = "List of Jsoup selectors for elements to put into their separate "
          + "field in the index. The field will have the same name as the element. Syntax for jsoup selectors is available at"
          + " http://jsoup.org/apidocs/org/jsoup/select/Selector.html.";
  // The default is written as a JSON array literal; the field annotation repeats the same literal
  // rather than referring to this constant, so the two must be kept equal by hand.
  public static final String FILTERING_ROOT_TAGS_PROP = "filteringRootTags";
  public static final String FILTERING_ROOT_TAGS_TITLE = "Root elements to filter";
  public static final String FILTERING_ROOT_TAGS_DESC = "Root HTML elements whose child elements will be used to extract content."
          + " By default 'body' and 'head' elements are already included.";
  public static final String FILTERING_ROOT_TAGS_DEFAULT = "[\"body\", \"head\"]";
  // Inclusion and exclusion each come in four kinds: Jsoup selectors, tag names, tag classes and
  // tag IDs.
  public static final String INCLUDE_SELECTORS_PROP = "includeSelectors";
  public static final String INCLUDE_SELECTORS_TITLE = "Jsoup inclusive selectors";
  public static final String INCLUDE_SELECTORS_DESC = "Jsoup-formatted selectors for elements to include in the crawled content.";
  public static final String INCLUDE_TAGS_PROP = "includeTags";
  public static final String INCLUDE_TAGS_TITLE = "Included tags";
  public static final String INCLUDE_TAGS_DESC = "HTML tag names of elements to include in the crawled content.";
  public static final String INCLUDE_TAG_CLASSES_PROP = "includeTagClasses";
  public static final String INCLUDE_TAG_CLASSES_TITLE = "Included tag classes";
  public static final String INCLUDE_TAG_CLASSES_DESC = "HTML tag classes of elements to include in the crawled content.";
  public static final String INCLUDE_TAG_IDS_PROP = "includeTagIDs";
  public static final String INCLUDE_TAG_IDS_TITLE = "Included tag IDs";
  public static final String INCLUDE_TAG_IDS_DESC = "HTML tag IDs of elements to include in the crawled content.";
  public static final String EXCLUDE_SELECTORS_PROP = "excludeSelectors";
  public static final String EXCLUDE_SELECTORS_TITLE = "Jsoup exclusive selectors";
  public static final String EXCLUDE_SELECTORS_DESC = "Jsoup-formatted selectors for elements to exclude from the crawled content."
          + " Syntax for jsoup selectors is available at http://jsoup.org/apidocs/org/jsoup/select/Selector.html.";
  public static final String EXCLUDE_TAGS_PROP = "excludeTags";
  public static final String EXCLUDE_TAGS_TITLE = "Excluded tags";
  public static final String EXCLUDE_TAGS_DESC = "HTML tag names of elements to exclude from the crawled content.";
  public static final String EXCLUDE_TAG_CLASSES_PROP = "excludeTagClasses";
  public static final String EXCLUDE_TAG_CLASSES_TITLE = "Excluded tag classes";
  public static final String EXCLUDE_TAG_CLASSES_DESC = "HTML tag classes of elements to exclude from the crawled content.";
  public static final String EXCLUDE_TAG_IDS_PROP = "excludeTagIDs";
  public static final String EXCLUDE_TAG_IDS_TITLE = "Excluded tag IDs";
  public static final String EXCLUDE_TAG_IDS_DESC = "HTML tag IDs of elements to exclude from the crawled content.";

  // Expected in host:port form, per the description.
  public static final String PROXY_PROP = "proxy";
  public static final String PROXY_TITLE = "HTTP proxy address";
  public static final String PROXY_DESC = "Address of the HTTP proxy, if required. This should be entered in the format host:port.";
  // Default false, so meta refresh redirects are not followed unless enabled.
  public static final String RESPECT_META_EQUIV_REDIRECTS_PROP = "respectMetaEquivRedirects";
  public static final String RESPECT_META_EQUIV_REDIRECTS_TITLE = "Respect refresh redirects";
  public static final String RESPECT_META_EQUIV_REDIRECTS_DESC = "If true, the connector will follow metatags with refresh redirects such as <meta http-equiv=\"refresh\" />."
      ;
  public static final String RESPECT_META_EQUIV_REDIRECTS_DEFAULT = "false";
  // With the default false, a request may not be redirected to the same URL more than once.
  public static final String ALLOW_CIRCULAR_REDIRECTS_PROP = "allowCircularRedirects";
  public static final String ALLOW_CIRCULAR_REDIRECTS_TITLE = "Allow circular redirects";
  public static final String ALLOW_CIRCULAR_REDIRECTS_DESC = "If true, a request can be redirected to the same URL multiple times";
  public static final String ALLOW_CIRCULAR_REDIRECTS_DEFAULT = "false";
  // Default false keeps checks on certificate signers and origins; true accepts any certificate,
  // self-signed ones included.
  public static final String ALLOW_ALL_CERTIFICATES_PROP = "allowAllCertificates";
  public static final String ALLOW_ALL_CERTIFICATES_TITLE = "Allow all HTTPS certificates";
  public static final String ALLOW_ALL_CERTIFICATES_DESC = "If false, security checks will be performed on all SSL/TLS certificate signers and origins."
      + " This means self-signed certificates would not be supported.";
  public static final String ALLOW_ALL_CERTIFICATES_DEFAULT = "false";
  // The description makes this depend on ALLOW_ALL_CERTIFICATES: it only takes effect when that
  // setting is also enabled.
  public static final String USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_PROP = "useIpAddressForSslConnections";
  public static final String USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_TITLE = "Use IP address for SSL connections";
  public static final String USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_DESC = "Use IP address instead of host name for SSL"
      + "connections. This is used to work around misconfigured HTTP server throwing 'unrecognized name' error when"
      + "SNI is enabled. (This only works if 'Allow all certificates' setting is also enabled)";
  public static final String USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_DEFAULT = "false";
  // Name, email and web address together identify the crawler to the sites it visits; each has the
  // "advanced" hint on its field.
  public static final String USER_AGENT_NAME_PROP = "userAgentName";
  public static final String USER_AGENT_NAME_TITLE = "HTTP user-agent name";
  public static final String USER_AGENT_NAME_DESC = "Name the connector should use when identifying itself to a website in order to crawl it.";
  public static final String USER_AGENT_NAME_DEFAULT = "Ixsadex-Anda/2.0";
  public static final String USER_AGENT_EMAIL_PROP = "userAgentEmail";
  public static final String USER_AGENT_EMAIL_TITLE = "HTTP user-agent email address";
  public static final String USER_AGENT_EMAIL_DESC = "Email address to use as part of connector identification.";
  public static final String USER_AGENT_EMAIL_DEFAULT = "";
  public static final String USER_AGENT_WEB_ADDR_PROP = "userAgentWebAddr";
  public static final String USER_AGENT_WEB_ADDR_TITLE = "HTTP user-agent web address";
  public static final String USER_AGENT_WEB_ADDR_DESC = "Web address to use as part of connector identification.";
  public static final String USER_AGENT_WEB_ADDR_DEFAULT = "";
  // Cookie spec has no description constant; its allowed values are the four COOKIES_ strings
  // below, with browser-compatibility as the default.
  public static final String COOKIE_SPEC_PROP = "cookieSpec";
  public static final String COOKIE_SPEC_TITLE = "Cookie spec";
  public static final String COOKIES_BROWSER_COMPAT = "browser-compatibility";
  public static final String COOKIES_STANDARD = "rfc-2965";
  public static final String COOKIES_BEST_MATCH = "best-match";
  public static final String COOKIES_IGNORE = "ignore-all";

  // When true, a page is indexed only at the URL its canonical tag names, which removes duplicates
  // reached under other URLs.
  public static final String FOLLOW_CANONICAL_TAGS_PROP = "followCanonicalTags";
  public static final String FOLLOW_CANONICAL_TAGS_TITLE = "Deduplication via canonical tag";
  public static final String FOLLOW_CANONICAL_TAGS_DESC = "Deduplicate, by only indexing the document at the URL specified in the canonical tag. https://en.wikipedia.org/wiki/Canonical_link_element";
  public static final String FOLLOW_CANONICAL_TAGS_DEFAULT = "false";
  // Canonical tags can point at each other in a cycle, so resolution stops after this many
  // requests; the default is 4.
  public static final String CANONICAL_TAGS_REDIRECT_LIMIT_PROP = "canonicalTagsRedirectLimit";
  public static final String CANONICAL_TAGS_REDIRECT_LIMIT_TITLE = "The maximum number of requests to perform while resolving the canonical URL for a page.";
  public static final String CANONICAL_TAGS_REDIRECT_LIMIT_DESC = "Because canonical tag resolution may be cyclical, a limit must be applied to the total number of requests. " +
      "This value ensures that the resolution finishes in a reasonable amount of time.";
  public static final String CANONICAL_TAGS_REDIRECT_LIMIT_DEFAULT = "4";

  // Unlike most properties here, this name is used without the "f." prefix, and the Recrawl Rules
  // group lists it as plain "delete404".
  public static final String DELETE_404_PROP = "delete404";
  public static final String DELETE_404_TITLE = "Remove 404/410 pages";
  public static final String DELETE_404_DESC = "Select this option to delete indexed pages that return a 404 "
          + "or 410 error.";
  public static final String DELETE_404_DEFAULT = "true";
  // Another name constant without the _PROP suffix. All headers travel in one string, one
  // HeaderName: HeaderValue pair per line.
  public static final String ADDED_HEADERS = "addedHeaders";
  public static final String ADDED_HEADERS_TITLE = "Headers to add to HTTP requests";
  public static final String ADDED_HEADERS_DESC = "Add these headers to http requests. This is useful "
      + "for web sites that require certain headers to let you visit them. Write each header on its own line "
      + "in the format HeaderName: HeaderValue";

  // Extends link discovery past anchor, iframe, frame and link tags; each entry is an XPath
  // expression such as //option/@value.
  public static final String CUSTOM_LINK_SELECTORS_PROP = "customLinkSelectors";
  public static final String CUSTOM_LINK_SELECTORS_TITLE = "Custom XPath Link Selectors";
  public static final String CUSTOM_LINK_SELECTORS_DESC = "By default, only standard anchor tags, "
      + "iframe tags, frame tags, and link tags are fetched. This allows you to use one or more XPath "
      + "expressions to parse links from custom places. Such as //option/@value";

  // Its schema definition is taken from CommonSchemaPropertyMetadata, and the class-level override
  // sets its default to "_system".
  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private String parserId;

  @SchemaPropertyRef(clazz = CommonSchemaPropertyMetadata.class)
  private WebProperties properties;


  // The return type narrows the inherited one to WebProperties, so callers get the nested type
  // without a cast. Nothing in this class assigns the field, so the result is whatever was set
  // into it from outside, or null.
  @Override
  public WebProperties getProperties() {
    return properties;
  }

  //for groups and group ordering
  @Annotations.SchemaPropertyGroups(value = {
      @Annotations.SchemaPropertyGroup(
          label = CRAWL_AUTHORIZATION, properties = {
          "f."+PROXY_PROP,
          "f."+ALLOW_ALL_CERTIFICATES_PROP,
          "f."+USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_PROP,
          "f."+OBEY_ROBOTS_PROP,
          "f."+OBEY_ROBOTS_META_PROP,
          "f."+OBEY_LINK_NOFOLLOW_PROP,
          "f."+WebProperties.MAINTAIN_COOKIES,
          "f."+WebProperties.BASIC_AUTH_PROP,
          "f."+WebProperties.DIGEST_AUTH_PROP,
          "f."+WebProperties.NTLM_AUTH_PROP,
          "f."+WebProperties.FORM_AUTH_PROP,
          "f."+WebProperties.SAML_AUTH_PROP,
          "f."+CREDENTIALS_FILE_PROP,
          "f.kerberosEnabled",
          "f.kerberosLoginContextName",
          "f.kerberosSpn",
          "f.kerberosPrincipal",
          "f.kerberosKeytabFile",
          "f.kerberosKeytabBase64",
          "f.kerberosPassword"
      }),
      @Annotations.SchemaPropertyGroup(
          label = "Link Discovery", properties = {
          "f."+SITEMAP_URLS_PROP,
          "f."+ADDED_HEADERS,
          "f."+BULK_START_LINKS_PROP,
          "restrictToTree",
          "restrictToTreeAllowSubdomains",
          "restrictToTreeUseHostAndPath",
          "restrictToTreeIgnoredHostPrefixes",
          "f."+RESPECT_META_EQUIV_REDIRECTS_PROP,
          "f."+ALLOW_CIRCULAR_REDIRECTS_PROP
      }),
      @Annotations.SchemaPropertyGroup(
          label = "Limit Documents", properties = {
          "depth",
          "maxItems",
          "includeExtensions",
          "includeRegexes",
          "excludeExtensions",
          "excludeRegexes",
          "f."+MAX_SIZE_BYTES_PROP,
          "f.index_items_discarded"
      }),
      @Annotations.SchemaPropertyGroup(
          label = CRAWLER_ID, properties = {
          "f."+USER_AGENT_NAME_PROP,
          "f."+USER_AGENT_EMAIL_PROP,
          "f."+USER_AGENT_WEB_ADDR_PROP
      }),
      @Annotations.SchemaPropertyGroup(
          label = DOCUMENT_PARSING, properties = {
          "f."+APPEND_TRAILING_SLASH_TO_LINKS_PROP,
          "f."+DEFAULT_CHAR_SET_PROP,
          "f."+OBEY_CHAR_SET_PROP,
          "f."+DEFAULT_MIME_TYPE_PROP,
          "f."+FILTERING_ROOT_TAGS_PROP,
          "f."+SCRAPE_LINKS_BEFORE_FILTERING_PROP,
          "f."+INCLUDE_TAGS_PROP,
          "f."+INCLUDE_TAG_CLASSES_PROP,
          "f."+INCLUDE_TAG_IDS_PROP,
          "f."+INCLUDE_SELECTORS_PROP,
          "f."+EXCLUDE_TAGS_PROP,
          "f."+EXCLUDE_TAG_CLASSES_PROP,
          "f."+EXCLUDE_TAG_IDS_PROP,
          "f."+EXCLUDE_SELECTORS_PROP,
          "f." + TAG_FIELDS_PROP,
          "f." + TAG_ID_FIELDS_PROP,
          "f." + TAG_CLASS_FIELDS_PROP,
          "f." + SELECTOR_FIELDS_PROP,
          "f."+CUSTOM_LINK_SELECTORS_PROP
      }),
      @Annotations.SchemaPropertyGroup(
          label = "Crawl Performance", properties = {
          "chunkSize",
          "fetchThreads",
          "fetchDelayMS",
          "fetchDelayMSPerHost",
          "emitThreads",
          "failFastOnStartLinkFailure",
          "retryEmit",
          "parserRetryCount",
          "f."+TIMEOUT_MS_PROP,
          "f."+REQUEST_RETRY_COUNT_PROP,
          "f."+OBEY_ROBOTS_DELAY_PROP
      }), @Annotations.SchemaPropertyGroup(
      label = "Dedupe", properties = {
      "dedupe",
      "dedupeSaveSignature",
      "dedupeField",
      "dedupeScript",
      "f."+FOLLOW_CANONICAL_TAGS_PROP,
      "f."+CANONICAL_TAGS_REDIRECT_LIMIT_PROP
  }), @Annotations.SchemaPropertyGroup(
      label = JS_EVALUATION, properties = {
      "f."+CRAWL_JS_PROP,
      "f."+JS_ENABLED_AUTH_PROP,
      "f."+JS_TIMEOUT_PROP,
      "f."+JS_SCRIPT_TIMEOUT_PROP,
      "f."+JS_AJAX_TIMEOUT_PROP,
      "f."+JS_EXTRA_LOAD_TIME_MS_PROP,
      "f."+JS_EXTRA_PAGE_LOAD_DELTA_CHARS_PROP,
      "f."+USE_HIGH_PERF_JS_EVAL,
      "f."+HEADLESS_BROWSER_PROP,
      "f."+TAKE_SCREENSHOT_PROP,
      "f."+SCREENSHOT_FULLSCREEN_PROP,
      "f."+VIEWPORT_WIDTH_PROP,
      "f."+VIEWPORT_HEIGHT_PROP,
      "f."+DEVICE_SCREEN_FACTOR_PROP,
      "f."+SIMULATE_MOBILE_PROP,
      "f."+MOBILE_SCREEN_WIDTH_PROP,
      "f."+MOBILE_SCREEN_HEIGHT_PROP,
      "f."+CHROME_BINARY_PATH_PROP,
      "f."+CHROME_EXTRA_COMMAND_LINE_ARGS_PROP,
      "f."+QUIT_TIMEOUT_PROP,
      "f."+USE_REQUESTCOUNTER_PROP,
      "f."+REQUEST_COUNTER_MIN_WAIT_MS_PROP,
      "f."+REQUEST_COUNTER_MAX_WAIT_MS_PROP
  }), @Annotations.SchemaPropertyGroup(
      label = "Recrawl Rules", properties = {
      "refreshAll",
      "refreshStartLinks",
      "refreshErrors",
      "sitemap_incremental_crawling",
      "refreshOlderThan",
      "refreshIDPrefixes",
      "refreshIDRegexes",
      "refreshScript",
      "forceRefresh",
      "forceRefreshClearSignatures",
      "delete",
      "delete404",
      "deleteErrorsAfter"
  }),
      @Annotations.SchemaPropertyGroup(
          label = "Crawl History", properties = {
          "f."+DISCARD_LINK_URL_QUERIES_PROP,
          "f."+DISCARD_LINK_URL_ANCHORS_PROP,
          "retainOutlinks",
          "aliasExpiration",
          "crawlDBType",
          "commitAfterItems",
          "indexCrawlDBToSolr"
      }),
      @Annotations.SchemaPropertyGroup(
          label = "Field Mapping", properties = {
          "initial_mapping"
      })
  })
  @SchemaPropertyOverrides(values = {
      @SchemaPropertyOverride(field = "fetchDelayMSPerHost", defaultValue = "true"),
      @SchemaPropertyOverride(field = "delete", hints = "advanced"),
      @SchemaPropertyOverride(field = "deleteErrorsAfter", hints = "advanced"),
      @SchemaPropertyOverride(field = "restrictToTreeIgnoredHostPrefixes", defaultValueArray = "www."),
      @SchemaPropertyOverride(field = "restrictToTree",
      description = "If true, only URLs that match the startLinks URL domain will be followed"),
      @SchemaPropertyOverride(field = "startLinks",
          description = START_LINKS_DESCRIPTION, required = true)
  })
  public static class WebProperties extends AndaBaseProps {
    //common properties
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeExtensions;

    // Fields marked with SchemaPropertyRef take their schema definition from AndaCommonProps and
    // are listed in the groups under their bare field names, as excludeRegexes is, with no "f."
    // prefix.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> excludeRegexes;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeExtensions;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> includeRegexes;

    // Listed in the Crawl History group together with the link URL discard flags.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean retainOutlinks;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Integer aliasExpiration;

    // Its description is replaced by the class-level override, which says only URLs matching the
    // start links' domain are followed.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTree;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTreeAllowSubdomains;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean restrictToTreeUseHostAndPath;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private List<String> restrictToTreeIgnoredHostPrefixes;

    // Annotations.NumberProperty and the imported NumberProperty name the same annotation type
    // written two ways. The field is an int, so it holds at most 2147483647 bytes, and no schema
    // minimum or maximum is declared.
    @Annotations.NumberProperty @SchemaProperty(name = "f." + MAX_SIZE_BYTES_PROP, title = MAX_SIZE_BYTES_TITLE,
    description = MAX_SIZE_BYTES_DESC, defaultValue = MAX_SIZE_BYTES_DEFAULT)
    private int maxSizeBytes;

    // Default 10000 ms; the "advanced" hint sets it apart from the common settings.
    @Annotations.NumberProperty @SchemaProperty(name = "f." + TIMEOUT_MS_PROP, title = TIMEOUT_MS_TITLE,
    description = TIMEOUT_MS_DESC, defaultValue = TIMEOUT_MS_DEFAULT,
        hints = "advanced")
    private int timeoutMS;

    // Declared as a number with minimum 0 on an int field, so fractional counts cannot be stored
    // even if the schema allowed them.
    @Annotations.NumberProperty(minimum = 0) @SchemaProperty(name = "f." + REQUEST_RETRY_COUNT_PROP, title = REQUEST_RETRY_COUNT_TITLE,
    description = REQUEST_RETRY_COUNT_DESC, defaultValue = REQUEST_RETRY_COUNT_DEFAULT)
    private int requestRetryCount;

    @SchemaProperty(name = "f." + DEFAULT_CHAR_SET_PROP, title = DEFAULT_CHAR_SET_TITLE,
    description = DEFAULT_CHAR_SET_DESC, hints = "advanced" , defaultValue = DEFAULT_CHAR_SET_DEFAULT)
    private String defaultCharSet;

    // A primitive boolean: until a value is bound it reads false, even though the schema default
    // is true.
    @SchemaProperty(name = "f." + OBEY_CHAR_SET_PROP, title = OBEY_CHAR_SET_TITLE,
    description = OBEY_CHAR_SET_DESC, hints = "advanced" , defaultValue = OBEY_CHAR_SET_DEFAULT)
    private boolean obeyCharset;

    @SchemaProperty(name = "f." + DEFAULT_MIME_TYPE_PROP, title = DEFAULT_MIME_TYPE_TITLE,
    description = DEFAULT_MIME_TYPE_DESC, hints = "advanced" , defaultValue = DEFAULT_MIME_TYPE_DEFAULT)
    private String defaultMIMEType;

    // A reference field, so it is null rather than an empty list when nothing is bound.
    @Annotations.ArrayProperty  @SchemaProperty(name = "f." + SITEMAP_URLS_PROP, title = SITEMAP_URLS_TITLE,
    description = SITEMAP_URLS_DESC)
    private List<String> sitemapURLs;

    // ------------------  //
    //-- Authentication --//
    //---------------------//
    public static final String MAINTAIN_COOKIES = "maintainCookies";
    // These constants sit inside the nested class, so the outer class's group annotation reaches
    // them as WebProperties.MAINTAIN_COOKIES and so on.
    public static final String MAINTAIN_COOKIES_TITLE = "Maintain Cookies for No-Auth Crawls";
    public static final String MAINTAIN_COOKIES_DESC = "If you are not using authentication, then by default cookies are not stored in between web requests (stateless)."
        + " If checked, cookies will be maintained between requests during the web crawl even when"
        + " you are not using authentication. If you are using authentication, this checkbox has"
        + " no effect on the crawl and can be ignored.";
    public static final String MAINTAIN_COOKIES_DEFAULT = "false";
    // A boxed Boolean, unlike most flags here, so an unset value is null rather than false. Per
    // the description it only changes crawls that use no authentication.
    @SchemaProperty(name = "f." + MAINTAIN_COOKIES, title = MAINTAIN_COOKIES_TITLE,
    description = MAINTAIN_COOKIES_DESC, hints = "advanced" ,
    defaultValue = MAINTAIN_COOKIES_DEFAULT)
    @BooleanProperty()
    private Boolean maintainCookies;

    // Joined with the start links as another source of them; one link per line, with the "lengthy"
    // hint.
    @SchemaProperty(name = "f." + BULK_START_LINKS_PROP, title = BULK_START_LINKS_TITLE,
    description = BULK_START_LINKS_DESC, hints = "lengthy")
    @Annotations.StringProperty
    private String bulkStartLinks;

    // Basic Auth credentials.
    public static final String BASIC_AUTH_PROP = "basicAuth";
    public static final String BASIC_AUTH_TITLE = "Basic Authentication";
    public static final String BASIC_AUTH_DESC = "Settings for Basic authentiation";

    // One entry per set of basic credentials. This list and the other authentication lists have
    // package access instead of being private like the fields around them.
    @SchemaProperty(name = "f." + BASIC_AUTH_PROP, title = BASIC_AUTH_TITLE, description = BASIC_AUTH_DESC)
    @ArrayProperty()
    List<BasicAuthConfig> basicCredentials;

    // Digest Auth credentials.
    public static final String DIGEST_AUTH_PROP = "digestAuth";
    public static final String DIGEST_AUTH_TITLE = "Digest Authentication";
    public static final String DIGEST_AUTH_DESC = "Settings for Digest authentication";
    // Digest credentials follow the same layout as basic ones: a package-access list marked as an
    // array property.
    @SchemaProperty(name = "f." + DIGEST_AUTH_PROP, title = DIGEST_AUTH_TITLE, description = DIGEST_AUTH_DESC)
    @ArrayProperty()
    List<DigestAuthConfig> digestCredentials;

    // NTLM Auth credentials.
    public static final String NTLM_AUTH_PROP = "ntlmAuth";
    public static final String NTLM_AUTH_TITLE = "NTLM Authentication";
    public static final String NTLM_AUTH_DESC = "Settings for NTLM authentication";
    // NTLM credentials, again a package-access list of config entries.
    @SchemaProperty(name = "f." + NTLM_AUTH_PROP, title = NTLM_AUTH_TITLE, description = NTLM_AUTH_DESC)
    @ArrayProperty()
    List<NtlmAuthConfig> ntlmCredentials;

    // Form Auth credentials.
    public static final String FORM_AUTH_PROP = "formAuth";
    public static final String FORM_AUTH_TITLE = "Form Authentication";
    public static final String FORM_AUTH_DESC = "Settings for Form based authentication";
    // Form-login credentials in the same list layout.
    @SchemaProperty(name = "f." + FORM_AUTH_PROP, title = FORM_AUTH_TITLE, description = FORM_AUTH_DESC)
    @ArrayProperty()
    List<FormAuthConfig> formCredentials;

    // SAML Auth. credentials.
    public static final String SAML_AUTH_PROP = "samlAuth";
    public static final String SAML_AUTH_TITLE = "SAML/Smart Form Authentication";
    // The description is built from three concatenated literals, which still makes a compile-time
    // constant usable in the annotation.
    public static final String SAML_AUTH_DESC = "Settings for SAML/Smart Form based authentication allows you to visit "
            + "one or more web pages that contain form inputs such as username, password, security questions, "
            + "etc., submitting each one in turn in order to become authenticated.";
    // Per the description, each entry walks through one or more login pages whose form inputs are
    // submitted in turn.
    @SchemaProperty(name = "f." + SAML_AUTH_PROP, title = SAML_AUTH_TITLE, description = SAML_AUTH_DESC)
    @ArrayProperty()
    List<SAMLAuthConfig> samlAuthCredentials;

    // Listed in the Crawl Authorization group right after the five authentication lists.
    @SchemaProperty(name = "f." + CREDENTIALS_FILE_PROP, title = CREDENTIALS_FILE_TITLE, description = CREDENTIALS_FILE_DESC)
    private String credentialsFile;

    // Kerberos authentication
    @SchemaProperty(name = "f.kerberosEnabled", title = "Enable Spnego/Kerberos Authentication",
            description = "This tells the web connector to enable Spnego/Kerberos authentication scheme.")
    @BooleanProperty
    private boolean kerberosEnabled;

    // The Kerberos names are written as literals instead of constants, and the Crawl Authorization
    // group repeats each literal, so a rename must change both places.
    @SchemaProperty(name = "f.kerberosLoginContextName", title = "Kerberos Login Context Name",
            description = "If you are using a login configuration file with the JVM property \"java.security.auth.login.config\" "
                + "then this value will tell what login context name to choose from this file when authenticating with Kerberos.")
    private String kerberosLoginContextName;

    // Optional; per the description, when empty the SPN is derived on the client from the resource
    // being accessed.
    @SchemaProperty(name = "f.kerberosSpn", title = "Kerberos Service Principal Name",
            description = "If you specify this value, this service principal name (SPN) will be used. "
                    + "If not specified, the resource you are accessing will be used to create this value from the client. "
                    + "An example of an SPN would be: \"http@your.realm.com\"")
    private String kerberosSpn;

    // Used together with a keytab; per the description, the default principal name applies when it
    // is left empty.
    @SchemaProperty(name = "f.kerberosPrincipal", title = "Kerberos Principal Name",
            description = "When this value is specified along with a keytab, this value is the \"Kerberos Principal\" of"
                    + " the login user that has authorization to crawl your web site(s). If you do not specify this when"
                    + " kerberos/spnego is enabled, the default principal name will be used.")
    private String kerberosPrincipal;

    // Keytab path, base64 keytab and password are three alternative ways to supply the principal's
    // credentials, per their descriptions.
    @SchemaProperty(name = "f.kerberosKeytabFile", title = "Kerberos Keytab File Path",
            description = "This value is set as the file path on the server to a keytab file of the principal that is used to authenticate. "
                    + "Optionally you can supply the keytab as a base64 encoded string in the \"Kerberos Keytab in Base64\" property, "
                    + "or the \"Kerberos Password\".")
    private String kerberosKeytabFile;

    // Carries the keytab content itself as base64 text, as an alternative to the keytab file path.
    @SchemaProperty(name = "f.kerberosKeytabBase64", title = "Kerberos Keytab in Base64",
            description = "This value is set as the base64 string of the to a keytab file of your principal that is used to authenticate. "
                + "Optionally you can supply the keytab file path in the \"Kerberos Keytab File Path\" property, "
                + "or the \"Kerberos Password\".")
    private String kerberosKeytabBase64;

    // The only Kerberos setting with the "secret" hint.
    @SchemaProperty(name = "f.kerberosPassword", title = "Kerberos Password", hints = "secret",
            description = "The password of the principal to use when authenticating with kerberos. "
                    + "You can also specify a keytab in the \"Kerberos Keytab File Path\" or \"Kerberos Keytab in Base64\" properties.")
    private String kerberosPassword;

    // Primitive flag, false both by default and when unset, so a missing value and the schema
    // default agree.
    @SchemaProperty(name = "f." + APPEND_TRAILING_SLASH_TO_LINKS_PROP, title = APPEND_TRAILING_SLASH_TO_LINKS_TITLE,
    description = APPEND_TRAILING_SLASH_TO_LINKS_DESC, hints = "advanced" ,
    defaultValue = APPEND_TRAILING_SLASH_TO_LINKS_DEFAULT)
    @BooleanProperty()
    private boolean appendTrailingSlashToLinks;

    // Same as above: schema default false matches the primitive's unset value.
    @SchemaProperty(name = "f." + DISCARD_LINK_URL_QUERIES_PROP, title = DISCARD_LINK_URL_QUERIES_TITLE,
    description = DISCARD_LINK_URL_QUERIES_DESC, hints = "advanced" ,
    defaultValue = DISCARD_LINK_URL_QUERIES_DEFAULT)
    @BooleanProperty()
    private boolean discardLinkURLQueries;

    // Here they differ: the schema default is true, but the primitive field reads false until a
    // value is bound.
    @SchemaProperty(name = "f." + DISCARD_LINK_URL_ANCHORS_PROP, title = DISCARD_LINK_URL_ANCHORS_TITLE,
    description = DISCARD_LINK_URL_ANCHORS_DESC, hints = "advanced" ,
    defaultValue = DISCARD_LINK_URL_ANCHORS_DEFAULT)
    @BooleanProperty()
    private boolean discardLinkURLAnchors;

    // Default false, matching the primitive's unset value.
    @SchemaProperty(name = "f." + SCRAPE_LINKS_BEFORE_FILTERING_PROP, title = SCRAPE_LINKS_BEFORE_FILTERING_TITLE,
    description = SCRAPE_LINKS_BEFORE_FILTERING_DESC, hints = "advanced" ,
    defaultValue = SCRAPE_LINKS_BEFORE_FILTERING_DEFAULT)
    @BooleanProperty()
    private boolean scrapeLinksBeforeFiltering;

    // Primitive boolean, false both by default and when unset.
    @SchemaProperty(name = "f." + CRAWL_JS_PROP, title = CRAWL_JS_TITLE,
    description = CRAWL_JS_DESC, defaultValue = CRAWL_JS_DEFAULT)
    @BooleanProperty()
    private boolean crawlJS;

    // Default false, matching the unset primitive value.
    @SchemaProperty(name = "f." + JS_ENABLED_AUTH_PROP, title = JS_ENABLED_AUTH_TITLE,
    description = JS_ENABLED_AUTH_DESC, defaultValue = JS_ENABLED_AUTH_DEFAULT)
    @BooleanProperty()
    private boolean jsEnabledAuth;

    // -1 is the lower bound and means no limit; 180000, 3 minutes, is the upper bound.
    @SchemaProperty(name = "f." + JS_TIMEOUT_PROP, title = JS_TIMEOUT_TITLE,
    description = JS_TIMEOUT_DESC, defaultValue = JS_TIMEOUT_DEFAULT)
    @IntegerProperty(minimum = -1, maximum = 180000)
    private int jsPageLoadTimeout;

    // Same -1 to 180000 range as the other two JavaScript timeouts, with a 20000 ms default.
    @SchemaProperty(name = "f." + JS_SCRIPT_TIMEOUT_PROP, title = JS_SCRIPT_TIMEOUT_TITLE,
    description = JS_SCRIPT_TIMEOUT_DESC, defaultValue = JS_SCRIPT_TIMEOUT_DEFAULT)
    @IntegerProperty(minimum = -1, maximum = 180000)
    private int jsScriptTimeout;

    // Same -1 to 180000 range and 20000 ms default as the page-load timeout.
    @SchemaProperty(name = "f." + JS_AJAX_TIMEOUT_PROP, title = JS_AJAX_TIMEOUT_TITLE,
    description = JS_AJAX_TIMEOUT_DESC, defaultValue = JS_AJAX_TIMEOUT_DEFAULT)
    @IntegerProperty(minimum = -1, maximum = 180000)
    private int jsAjaxTimeout;

    // Range -1 to Integer.MAX_VALUE, which is 2147483647; the default is 250 ms.
    @SchemaProperty(name = "f." + JS_EXTRA_LOAD_TIME_MS_PROP, title = JS_EXTRA_LOAD_TIME_MS_TITLE,
    description = JS_EXTRA_LOAD_TIME_MS_DESC, defaultValue = JS_EXTRA_LOAD_TIME_MS_DEFAULT)
    @IntegerProperty(minimum = -1, maximum = Integer.MAX_VALUE)
    private int extraLoadTimeMs;

    // Minimum 0, which is also the default.
    @SchemaProperty(name = "f." + JS_EXTRA_PAGE_LOAD_DELTA_CHARS_PROP, title = JS_EXTRA_PAGE_LOAD_DELTA_CHARS_TITLE,
    description = JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DESC, defaultValue = JS_EXTRA_PAGE_LOAD_DELTA_CHARS_DEFAULT)
    @IntegerProperty(minimum = 0, maximum = Integer.MAX_VALUE)
    private int extraPageLoadDeltaChars;

    // Hidden and kept only so configurations that still carry it validate; its value is described
    // as no longer used.
    @SchemaProperty(name = "f." + USE_FIREFOX_PROP, title = USE_FIREFOX_TITLE,
    description = USE_FIREFOX_DESC, defaultValue = USE_FIREFOX_DEFAULT, hints = "hidden")
    @BooleanProperty()
    private boolean useFirefox;

    // Hidden like the setting above; its schema default is true while the unset primitive reads
    // false.
    @SchemaProperty(name = "f." + FIREFOX_HEADLESS_BROWSER_PROP, title = FIREFOX_HEADLESS_BROWSER_TITLE,
    description = FIREFOX_HEADLESS_BROWSER_DESC, defaultValue = FIREFOX_HEADLESS_BROWSER_DEFAULT, hints = "hidden")
    @BooleanProperty()
    private boolean firefoxHeadlessBrowser;

    // Range -1 to 9999999; the maximum is a long literal but fits easily in the int field.
    @SchemaProperty(name = "f." + QUIT_TIMEOUT_PROP, title = QUIT_TIMEOUT_TITLE,
    description = QUIT_TIMEOUT_DESC, defaultValue = QUIT_TIMEOUT_DEFAULT,
        hints="advanced")
    @IntegerProperty(minimum = -1, maximum = 9999999L)
    private int quitTimeoutMs;

    // Schema default true; the primitive field reads false until a value is bound.
    @SchemaProperty(name = "f." + USE_REQUESTCOUNTER_PROP, title = USE_REQUESTCOUNTER_TITLE,
    description = USE_REQUESTCOUNTER_DESC, defaultValue = USE_REQUESTCOUNTER_DEFAULT)
    @BooleanProperty()
    private boolean useRequestCounter;

    // A long field with an integer range of 0 to 99999999; that maximum would also fit in an int.
    @SchemaProperty(name = "f." + REQUEST_COUNTER_MIN_WAIT_MS_PROP, title = REQUEST_COUNTER_MIN_WAIT_MS_TITLE,
    description = REQUEST_COUNTER_MIN_WAIT_MS_DESC, defaultValue = REQUEST_COUNTER_MIN_WAIT_MS_DEFAULT)
    @IntegerProperty(minimum = 0, maximum = 99999999L)
    private long requestCounterMinWaitMs;

    // Minimum 1, so the maximum wait can never be zero in the schema.
    @SchemaProperty(name = "f." + REQUEST_COUNTER_MAX_WAIT_MS_PROP, title = REQUEST_COUNTER_MAX_WAIT_MS_TITLE,
    description = REQUEST_COUNTER_MAX_WAIT_MS_DESC, defaultValue = REQUEST_COUNTER_MAX_WAIT_MS_DEFAULT)
    @IntegerProperty(minimum = 1, maximum = 99999999L)
    private long requestCounterMaxWaitMs;

    // Hidden string kept only for configuration compatibility.
    @SchemaProperty(name = "f." + FIREFOX_BINARY_PATH_PROP, title = FIREFOX_BINARY_PATH_TITLE,
    description = FIREFOX_BINARY_PATH_DESC, hints = "hidden")
    @Annotations.StringProperty
    private String firefoxBinaryPath;

    // Default false; per the description, turning it on requires an install script to have run on
    // every node.
    @SchemaProperty(name = "f." + USE_HIGH_PERF_JS_EVAL, title = USE_HIGH_PERF_JS_EVAL_TITLE,
    description = USE_HIGH_PERF_JS_EVAL_DESC, defaultValue = USE_HIGH_PERF_JS_EVAL_DEFAULT)
    @BooleanProperty()
    private boolean useHighPerfJsEval;

    // Schema default true, but the primitive field reads false until a value is bound.
    @SchemaProperty(name = "f." + HEADLESS_BROWSER_PROP, title = HEADLESS_BROWSER_TITLE,
    description = HEADLESS_BROWSER_DESC, defaultValue = HEADLESS_BROWSER_DEFAULT)
    @BooleanProperty()
    private boolean headlessBrowser;

    // Default false; turning it on needs the binary screenshot field described above.
    @SchemaProperty(name = "f." + TAKE_SCREENSHOT_PROP, title = TAKE_SCREENSHOT_TITLE,
    description = TAKE_SCREENSHOT_DESC, defaultValue = TAKE_SCREENSHOT_DEFAULT)
    @BooleanProperty()
    private boolean takeScreenshot;

    // Only meaningful when takeScreenshot is on, per its description.
    @SchemaProperty(name = "f." + SCREENSHOT_FULLSCREEN_PROP, title = SCREENSHOT_FULLSCREEN_TITLE,
    description = SCREENSHOT_FULLSCREEN_DESC, defaultValue = SCREENSHOT_FULLSCREEN_DEFAULT)
    @BooleanProperty()
    private boolean screenshotFullscreen;

    // Minimum 1 keeps zero and negative widths out; with no default declared, an unbound int field
    // reads 0.
    @SchemaProperty(name = "f." + VIEWPORT_WIDTH_PROP, title = VIEWPORT_WIDTH_TITLE,
    description = VIEWPORT_WIDTH_DESC)
    @IntegerProperty(minimum = 1, maximum = 9999999L)
    private int viewportWidth;

    // Same bounds as the width, 1 to 9999999, with no schema default.
    @SchemaProperty(name = "f." + VIEWPORT_HEIGHT_PROP, title = VIEWPORT_HEIGHT_TITLE,
    description = VIEWPORT_HEIGHT_DESC)
    @IntegerProperty(minimum = 1, maximum = 9999999L)
    private int viewportHeight;

    // An integer scale factor from 1 to 99999, so fractional factors such as 1.5 cannot be
    // expressed.
    @SchemaProperty(name = "f." + DEVICE_SCREEN_FACTOR_PROP, title = DEVICE_SCREEN_FACTOR_TITLE,
    description = DEVICE_SCREEN_FACTOR_DESC)
    @IntegerProperty(minimum = 1, maximum = 99999)
    private int deviceScreenFactor;

    // Default false with the "advanced" hint, like the two mobile screen sizes that follow.
    @SchemaProperty(name = "f." + SIMULATE_MOBILE_PROP, title = SIMULATE_MOBILE_TITLE,
    description = SIMULATE_MOBILE_DESC,
        defaultValue = SIMULATE_MOBILE_DEFAULT, hints = "advanced")
    @BooleanProperty()
    private boolean simulateMobile;

    // Range 1 to 9999999 with no schema default, so an unbound value reads 0.
    @SchemaProperty(name = "f." + MOBILE_SCREEN_WIDTH_PROP, title = MOBILE_SCREEN_WIDTH_TITLE,
        description = MOBILE_SCREEN_WIDTH_DESC, hints = "advanced")
    @IntegerProperty(minimum = 1, maximum = 9999999L)
    private int mobileScreenWidth;

    // Same range and missing default as the mobile width.
    @SchemaProperty(name = "f." + MOBILE_SCREEN_HEIGHT_PROP, title = MOBILE_SCREEN_HEIGHT_TITLE,
        description = MOBILE_SCREEN_HEIGHT_DESC, hints = "advanced")
    @IntegerProperty(minimum = 1, maximum = 9999999L)
    private int mobileScreenHeight;

    // Optional path string with the "advanced" hint; empty means the browser is located
    // automatically, per the description.
    @SchemaProperty(name = "f." + CHROME_BINARY_PATH_PROP, title = CHROME_BINARY_PATH_TITLE,
    description = CHROME_BINARY_PATH_DESC, hints = "advanced")
    @Annotations.StringProperty
    private String chromeBinaryPath;

    // Held as one string, so several arguments share a single value instead of list entries.
    @SchemaProperty(name = "f." + CHROME_EXTRA_COMMAND_LINE_ARGS_PROP, title = CHROME_EXTRA_COMMAND_LINE_ARGS_TITLE,
    description = CHROME_EXTRA_COMMAND_LINE_ARGS_DESC, hints = "advanced")
    @Annotations.StringProperty
    private String chromeExtraCommandLineArgs;

    // Here and in the next three robots settings, the schema default is true while the primitive
    // field reads false until a value is bound.
    @SchemaProperty(name = "f." + OBEY_ROBOTS_PROP, title = OBEY_ROBOTS_TITLE,
    description = OBEY_ROBOTS_DESC, defaultValue = OBEY_ROBOTS_DEFAULT)
    @BooleanProperty()
    private boolean obeyRobots;

    @SchemaProperty(name = "f." + OBEY_ROBOTS_META_PROP, title = OBEY_ROBOTS_META_TITLE,
    description = OBEY_ROBOTS_META_DESC, defaultValue = OBEY_ROBOTS_META_DEFAULT)
    @BooleanProperty()
    private boolean obeyRobotsMeta;

    @SchemaProperty(name = "f." + OBEY_LINK_NOFOLLOW_PROP, title = OBEY_LINK_NOFOLLOW_TITLE,
    description = OBEY_LINK_NOFOLLOW_DESC, defaultValue = OBEY_LINK_NOFOLLOW_DEFAULT)
    @BooleanProperty()
    private boolean obeyLinkNofollow;

    // Advanced hint; per the description, turning it off speeds crawling at the cost of ignoring
    // sites' Crawl-Delay rules.
    @SchemaProperty(name = "f." + OBEY_ROBOTS_DELAY_PROP, title = OBEY_ROBOTS_DELAY_TITLE,
    description = OBEY_ROBOTS_DELAY_DESC, defaultValue = OBEY_ROBOTS_DELAY_DEFAULT,
        hints = "advanced")
    @BooleanProperty()
    private boolean obeyRobotsDelay;

    // Each entry names a tag whose elements are copied into an index field named after the tag.
    @SchemaProperty(name = "f." + TAG_FIELDS_PROP, title = TAG_FIELDS_TITLE,
    description = TAG_FIELDS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> tagFields;

    @SchemaProperty(name = "f." + TAG_ID_FIELDS_PROP, title = TAG_ID_FIELDS_TITLE,
    description = TAG_ID_FIELDS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> tagIDFields;

    @SchemaProperty(name = "f." + TAG_CLASS_FIELDS_PROP, title = TAG_CLASS_FIELDS_TITLE,
    description = TAG_CLASS_FIELDS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> tagClassFields;

    @SchemaProperty(name = "f." + SELECTOR_FIELDS_PROP, title = SELECTOR_FIELDS_TITLE,
    description = SELECTOR_FIELDS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> selectorFields;

    // Default is the two roots body and head, written as a literal JSON array inside the
    // ArrayProperty annotation.
    @SchemaProperty(name = "f." + FILTERING_ROOT_TAGS_PROP, title = FILTERING_ROOT_TAGS_TITLE,
    description = FILTERING_ROOT_TAGS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty(defaultValue = "[\"body\", \"head\"]")
    private List<String> filteringRootTags;

    // Inclusion lists: selectors here, then tag names, tag classes and tag IDs, all marked
    // advanced.
    @SchemaProperty(name = "f." + INCLUDE_SELECTORS_PROP, title = INCLUDE_SELECTORS_TITLE,
    description = INCLUDE_SELECTORS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> includeSelectors;

    @SchemaProperty(name = "f." + INCLUDE_TAGS_PROP, title = INCLUDE_TAGS_TITLE,
    description = INCLUDE_TAGS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> includeTags;

    @SchemaProperty(name = "f." + INCLUDE_TAG_CLASSES_PROP, title = INCLUDE_TAG_CLASSES_TITLE,
    description = INCLUDE_TAG_CLASSES_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> includeTagClasses;

    @SchemaProperty(name = "f." + INCLUDE_TAG_IDS_PROP, title = INCLUDE_TAG_IDS_TITLE,
    description = INCLUDE_TAG_IDS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> includeTagIDs;

    // Exclusion lists mirror the inclusion lists in kind and order.
    @SchemaProperty(name = "f." + EXCLUDE_SELECTORS_PROP, title = EXCLUDE_SELECTORS_TITLE,
    description = EXCLUDE_SELECTORS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> excludeSelectors;

    @SchemaProperty(name = "f." + EXCLUDE_TAGS_PROP, title = EXCLUDE_TAGS_TITLE,
    description = EXCLUDE_TAGS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> excludeTags;

    @SchemaProperty(name = "f." + EXCLUDE_TAG_CLASSES_PROP, title = EXCLUDE_TAG_CLASSES_TITLE,
    description = EXCLUDE_TAG_CLASSES_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> excludeTagClasses;

    @SchemaProperty(name = "f." + EXCLUDE_TAG_IDS_PROP, title = EXCLUDE_TAG_IDS_TITLE,
    description = EXCLUDE_TAG_IDS_DESC,
    hints = "advanced")
    @Annotations.ArrayProperty
    private List<String> excludeTagIDs;

    // Free-form string; its expected host:port form is given only in the description.
    @SchemaProperty(name = "f." + PROXY_PROP, title = PROXY_TITLE, description = PROXY_DESC)
    private String proxy;

    // Default false, matching the primitive's unset value.
    @SchemaProperty(name = "f." + RESPECT_META_EQUIV_REDIRECTS_PROP, title = RESPECT_META_EQUIV_REDIRECTS_TITLE,
    description = RESPECT_META_EQUIV_REDIRECTS_DESC, defaultValue = RESPECT_META_EQUIV_REDIRECTS_DEFAULT)
    @BooleanProperty()
    private boolean respectMetaEquivRedirects;

    @SchemaProperty(name = "f." + ALLOW_CIRCULAR_REDIRECTS_PROP, title = ALLOW_CIRCULAR_REDIRECTS_TITLE,
    description = ALLOW_CIRCULAR_REDIRECTS_DESC, defaultValue = ALLOW_CIRCULAR_REDIRECTS_DEFAULT)
    @BooleanProperty()
    private boolean allowCircularRedirects;

    // Default false with the "advanced" hint; when on, the redirect limit below caps resolution.
    @SchemaProperty(name = "f." + FOLLOW_CANONICAL_TAGS_PROP, title = FOLLOW_CANONICAL_TAGS_TITLE,
    description = FOLLOW_CANONICAL_TAGS_DESC, defaultValue = FOLLOW_CANONICAL_TAGS_DEFAULT,
    hints = "advanced")
    @BooleanProperty()
    private boolean followCanonicalTags;

    // A number annotation with no minimum or maximum, unlike the bounded integer settings; default
    // 4.
    @SchemaProperty(name = "f." + CANONICAL_TAGS_REDIRECT_LIMIT_PROP, title = CANONICAL_TAGS_REDIRECT_LIMIT_TITLE,
    description = CANONICAL_TAGS_REDIRECT_LIMIT_DESC, defaultValue = CANONICAL_TAGS_REDIRECT_LIMIT_DEFAULT,
    hints = "advanced")
    @NumberProperty
    private int canonicalTagsRedirectLimit;

    // Default false, so certificate checks stay on unless this is set.
    @SchemaProperty(name = "f." + ALLOW_ALL_CERTIFICATES_PROP, title = ALLOW_ALL_CERTIFICATES_TITLE,
    description = ALLOW_ALL_CERTIFICATES_DESC, defaultValue = ALLOW_ALL_CERTIFICATES_DEFAULT)
    @BooleanProperty()
    private boolean allowAllCertificates;

    // Default false; per the description it only works when allowAllCertificates is also true.
    @SchemaProperty(name = "f." + USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_PROP,
    title = USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_TITLE,
    description = USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_DESC,
    defaultValue = USE_IP_ADDRESS_FOR_SSL_CONNECTIONS_DEFAULT)
    @BooleanProperty()
    private boolean useIpAddressForSslConnections;

    // Default user-agent name comes from USER_AGENT_NAME_DEFAULT; email and web address follow
    // with their own defaults.
    @SchemaProperty(name = "f." + USER_AGENT_NAME_PROP, title = USER_AGENT_NAME_TITLE,
    description = USER_AGENT_NAME_DESC, defaultValue = USER_AGENT_NAME_DEFAULT,
    hints = "advanced")
    private String userAgentName;

    @SchemaProperty(name = "f." + USER_AGENT_EMAIL_PROP, title = USER_AGENT_EMAIL_TITLE,
    description = USER_AGENT_EMAIL_DESC, defaultValue = USER_AGENT_EMAIL_DEFAULT,
    hints = "advanced")
    private String userAgentEmail;

    @SchemaProperty(name = "f." + USER_AGENT_WEB_ADDR_PROP, title = USER_AGENT_WEB_ADDR_TITLE,
    description = USER_AGENT_WEB_ADDR_DESC, defaultValue = USER_AGENT_WEB_ADDR_DEFAULT,
    hints = "advanced")
    private String userAgentWebAddr;

    // StringProperty restricts the value to the four COOKIES_ constants; the default is
    // browser-compatibility.
    @SchemaProperty(name = "f." + COOKIE_SPEC_PROP, title = COOKIE_SPEC_TITLE, defaultValue = COOKIES_BROWSER_COMPAT)
    @Annotations.StringProperty(allowedValues = {COOKIES_BROWSER_COMPAT, COOKIES_STANDARD, COOKIES_BEST_MATCH, COOKIES_IGNORE})
    private String cookieSpec;

    // Bare name, no prefix. With exclusiveMaximum true the maximum 99 itself is rejected, so the
    // allowed range is 0 to 98.
    @SchemaProperty(name = "parserRetryCount",
    description = "The maximum number of times the configured parser will try getting content before giving up",
    title = "Max Parser Retries", defaultValue = "0")
    @Annotations.IntegerProperty(minimum = 0,  maximum = 99, exclusiveMaximum = true)
    private Integer parserRetryCount;

    // Bare name without the prefix; a boxed Boolean, so an unset value is null, while the schema
    // default is true.
    @SchemaProperty(name = DELETE_404_PROP, title = DELETE_404_TITLE, description = DELETE_404_DESC,
    defaultValue = DELETE_404_DEFAULT, hints = "advanced")
    private Boolean delete404;

    // All headers in one string, one per line, with the "lengthy" hint.
    @SchemaProperty(name = "f." + ADDED_HEADERS, title = ADDED_HEADERS_TITLE, description = ADDED_HEADERS_DESC,
    hints = "lengthy")
    private String addedHeaders;

    // A plain list of XPath expressions, each used to pull links from places other than the
    // standard link tags.
    @SchemaProperty(name = "f." + CUSTOM_LINK_SELECTORS_PROP, title = CUSTOM_LINK_SELECTORS_TITLE,
    description = CUSTOM_LINK_SELECTORS_DESC)
    private List<String> customLinkSelectors;

    // Its default becomes true through the nested class's override rather than through
    // AndaCommonProps.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean fetchDelayMSPerHost;

    // This and the following references take their schema definitions from AndaCommonProps.
    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private String rewriteLinkScript;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean diagnosticMode;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean trackEmbeddedIDs;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean enabledSitemapIncrementalCrawling;

    @SchemaPropertyRef(clazz = AndaCommonProps.class)
    private Boolean indexDiscardedItems;
  }

}
