/*
 * Row kinds that the dashboard adapter switches on to choose a row layout.
 */
package ch.alredex.android.tablet.dashboard;

enum DashboardListEntryType {
    ARTICLE,
    EINKAUFS_TOOL,
    WEF_TOOL,
    RENTE_ODER_KAPITAL_TOOL,
    CONTACT,
    FOUNDATION
}
