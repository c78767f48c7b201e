// Stand-in for zendesk.support.Support (Zendesk Support SDK): nothing to set up without Zendesk.
package zendesk.support

import zendesk.core.Zendesk

object Support {
    fun init(zendesk: Zendesk) {
    }
}
