// Stand-in for zendesk.core.Zendesk (Zendesk Support SDK core): accepts the app's settings and
// identity; no Zendesk service is reached.
package zendesk.core

import android.content.Context

object Zendesk {
    fun init(context: Context, zendeskUrl: String, applicationId: String, oauthClientId: String) {
    }

    fun setIdentity(identity: Identity) {
    }
}
