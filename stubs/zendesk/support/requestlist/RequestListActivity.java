// Stand-in for zendesk.support.requestlist.RequestListActivity (Zendesk Support SDK, tickets): with
// no Zendesk service to list tickets from, show does nothing.
package zendesk.support.requestlist;

import android.content.Context;

import zendesk.configurations.Configuration;

public final class RequestListActivity {
    private RequestListActivity() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public void show(Context context, Configuration configuration) {
        }
    }
}
