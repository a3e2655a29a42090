/*
 * Opens the rente-oder-kapital route of the web app. Its startup script hands the page the access
 * token and its expiry, the selected plan and a callback URL that the base client turns into
 * closing this screen.
 */
package ch.alredex.android.helper

import ch.alredex.android.R
import ch.alredex.android.appauth.AppAuth
import ch.alredex.android.data.DataManager

class RenteOderKapitalActivity : WebViewActivity() {
    override val titleId = R.string.tools_rente_oder_kapital
    override val event = AnalyticsEvent.RentOrCashDisplay
    override val path = "/#/rente-oder-kapital-webview-entry"

    /**
     * Built again on each read, so every page start injects the token and plan current at that
     * moment. The callback matches the scheme, host and path that the base client intercepts.
     */
    override val startupScript: String get() = """
            sessionStorage.setItem('access_token', '${AppAuth.getInstance().authState.accessToken}');
            sessionStorage.setItem('expires_at', '${AppAuth.getInstance().authState.accessTokenExpirationTime}');
            sessionStorage.setItem('selectedPlanOid', '${DataManager.getInstance().selectedPlan.oid}');
            sessionStorage.setItem('rok_callback_url', '$DPKUrlScheme://navigation/back');
            """.trimIndent()
}
