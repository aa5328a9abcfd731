/*
 * Lists the fixed analytics event kinds, each carrying a wire string that is its constant name in
 * lowercase.
 */
package xin.dwy520ryj.bagdesign.analytics

enum class AnalyticsEventName(val wire: String) {
    APP_OPEN("app_open"),
    PROJECT_CREATE("project_create"),
    PROJECT_OPEN("project_open"),
    DESIGN_OPEN("design_open"),
    PRESENTATION_OPEN("presentation_open"),
    PRESENTATION_EXPORT("presentation_export"),
    MAKE_OPEN("make_open"),
    MAKE_COMPLETE("make_complete"),
}
