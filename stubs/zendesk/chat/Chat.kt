// Stand-in for zendesk.chat.Chat (Zendesk Chat SDK): after init it gives providers that accept the
// app's visitor details and push token and send nothing; no chat service is reached.
package zendesk.chat

import android.content.Context

object Chat {
    private var providers: Providers? = null

    fun init(context: Context, accountKey: String, appId: String) {
        providers = Providers()
    }

    fun providers(): Providers? = providers
}
