// Stand-in for zendesk.support.Guide (Zendesk Support SDK, Help Center): nothing to set up without Zendesk.
package zendesk.support

import zendesk.core.Zendesk

object Guide {
    fun init(zendesk: Zendesk) {
    }
}
