// Stand-in for zendesk.android.Zendesk (Zendesk Messaging SDK): initialising, login and logout
// always succeed and the messaging screen shows nothing; no Zendesk service is reached.
package zendesk.android;

import android.content.Context;

import java.util.List;

import zendesk.messaging.android.DefaultMessagingFactory;

public final class Zendesk {
    private final Messaging messaging = new Messaging();

    private Zendesk() {
    }

    public static void initialize(Context context, String channelKey, SuccessCallback<Zendesk> successCallback,
                                  FailureCallback<Throwable> failureCallback, DefaultMessagingFactory messagingFactory) {
        // The success callback runs before initialize returns, ignoring key and factory; the SDK
        // answers after asynchronous setup.
        successCallback.onSuccess(new Zendesk());
    }

    public Messaging getMessaging() {
        return messaging;
    }

    public void loginUser(String jwt, SuccessCallback<Void> successCallback, FailureCallback<Throwable> failureCallback) {
        successCallback.onSuccess(null);
    }

    public void logoutUser(SuccessCallback<Void> successCallback, FailureCallback<Throwable> failureCallback) {
        successCallback.onSuccess(null);
    }

    public interface SuccessCallback<T> {
        void onSuccess(T value);
    }

    public interface FailureCallback<E> {
        void onFailure(E error);
    }

    public static final class Messaging {
        public void setConversationTags(List<String> tags) {
        }

        public void clearConversationTags() {
        }

        public void clearConversationFields() {
        }

        public void showMessaging(Context context) {
        }
    }
}
