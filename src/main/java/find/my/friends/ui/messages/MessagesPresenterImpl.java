/*
 * Loads, marks read and sends the messages of one conversation. onShown subscribes to a refresh
 * event and calls loadMessages, which only shows loading and waits for bus event 206 to deliver a
 * ConversationSummary. That handler fetches the messages, keeps the summary in chat for later
 * sends, and marks unread incoming messages as read, which then refreshes the stored unread count.
 * A successful send runs the load again. Each request posts event 100 with true before it starts
 * and false when it ends.
 */
package find.my.friends.ui.messages;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import find.my.friends.data.BaseResponse;
import find.my.friends.data.ChatMessage;
import find.my.friends.data.ConversationSummary;
import find.my.friends.data.Preferences;
import find.my.friends.bus.RxBus;
import find.my.friends.utils.AppUtils;
import find.my.friends.utility_api.ApiRepository;
import find.my.friends.utility_api.RxTransformers;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class MessagesPresenterImpl implements MessagesContract.MessagesPresenter {

    private MessagesContract.MessagesView view;
    private RxBus eventBus;
    private ApiRepository api;
    /**
     * Set only in onChatLoaded; sendMessage reads its userId, so a chat must have arrived before
     * any send.
     */
    private ConversationSummary chat;
    // chat loads still running; dropped when the screen is hidden, as onShown loads again
    private final CompositeDisposable requests = new CompositeDisposable();

    public MessagesPresenterImpl(MessagesContract.MessagesView view) {
        this.view = view;
        eventBus = RxBus.getInstance();
        api = ApiRepository.getInstance();
    }

    @Override
    public final void onShown() {
        view.setPresenter(this);
        eventBus.subscribe(400, this, this::onRefreshRequested);

        loadMessages();
    }

    @Override
    public final void onHidden() {
        eventBus.unregister(this);
        requests.clear();
    }

    private void loadMessages() {
        // event 100 toggles the loading indicator
        eventBus.post(100, true);
        // Subscribing does not fetch anything; messages load only when event 206 arrives carrying
        // the summary.
        eventBus.subscribe(206, this, this::onChatLoaded);
    }

    private void onChatLoaded(Object object) throws Exception {
        ConversationSummary summary = (ConversationSummary) object;
        this.chat = summary;
        String id = Preferences.getProfileId();
        String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
        String chatId = summary.userId;
        // Held in requests so onHidden can dispose it. doOnDispose then clears the loading flag,
        // since disposal fires neither the error nor the completion callback.
        requests.add(api.apiService
                .getChatMessages(id, chatId, "0", sign)
                .compose(RxTransformers.getObservableTransformer())
                .doOnDispose(this::hideLoading)
                .subscribe(messages -> onMessagesLoaded(summary, messages), this::onLoadError,
                        this::hideLoading));
    }

    private void onMessagesLoaded(ConversationSummary summary, List<ChatMessage> messages) throws Exception {
        // An empty list leaves the view untouched and marks nothing as read.
        if(!messages.isEmpty()) {
            view.showChat(summary.username, messages);
            List<String> unread = new ArrayList<>();
            for (ChatMessage message : messages) {
                // Unread means readFlag "0" and addressed to the stored profile id, so the user's
                // own outgoing messages are never marked here.
                if(message.readFlag.equals("0") && message.userIdTo.equals(Preferences.getProfileId())) {
                    unread.add(message.id);
                }
            }
            markAsRead(unread);
        }

    }

    private void onLoadError(Throwable throwable) throws Exception {
        view.showLoadError(throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void hideLoading() throws Exception {
        eventBus.post(100, false);
    }

    @Override
    public final void sendMessage(String text) {
        eventBus.post(100, true);
        String profileId = Preferences.getProfileId();
        String userIdTo = this.chat.userId;
        JsonObject body = new JsonObject();
        String sign = AppUtils.hash(profileId + "YOUR_SIGN_SALT");
        // Each field is added only when non-empty, so the JSON omits a key instead of sending an
        // empty value; empty text gives a body with only sign, userIdFrom and userIdTo.
        if (!TextUtils.isEmpty(sign)) {
            body.addProperty("sign", sign);
        }
        if (!TextUtils.isEmpty(profileId)) {
            body.addProperty("userIdFrom", profileId);
        }
        if (!TextUtils.isEmpty(userIdTo)) {
            body.addProperty("userIdTo", userIdTo);
        }
        if (!TextUtils.isEmpty(text)) {
            body.addProperty("body", text);
        }

        // Not added to requests, so hiding the screen does not cancel a send in progress.
        api.apiService
                .sendMessage(body)
                .compose(RxTransformers.getObservableTransformer())
                .subscribe(this::onMessageSent, e -> onSendError(text, e), this::hideSendLoading);
    }

    private void onMessageSent(BaseResponse response) throws Exception {
        if (response.success) {
            // The reload goes through loadMessages, so the updated list appears once the next
            // event 206 arrives.
            loadMessages();
        }
    }

    private void hideSendLoading() throws Exception {
        eventBus.post(100, false);
    }

    // The message was not sent: its text goes back into the input, which the send had cleared.
    private void onSendError(String text, Throwable throwable) throws Exception {
        view.showSendError(text, throwable.getLocalizedMessage());
        eventBus.post(100, false);
    }

    private void onRefreshRequested(Object event) throws Exception {
        loadMessages();
    }

    /**
     * Sends one request per message id, each signed with a hash of that message id rather than the
     * profile id; any error is ignored.
     */
    private void markAsRead(List<String> ids) {
        eventBus.post(100, true);
        for (String id : ids) {
            String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
            api
                    .apiService
                    .setOldMessage(id, sign)
                    .compose(RxTransformers.getObservableTransformer())
                    .subscribe(this::onMessageMarkedRead, MessagesPresenterImpl::ignoreError);
        }
    }

    /**
     * Each successful mark triggers its own unread-count request, so marking three messages issues
     * three count requests.
     */
    private void onMessageMarkedRead(BaseResponse response) throws Exception {
        String id = Preferences.getProfileId();
        String sign = AppUtils.hash(id + "YOUR_SIGN_SALT");
        api
                .getNewMessageCount(id, sign)
                .subscribe(MessagesPresenterImpl::saveAndNotify, MessagesPresenterImpl::ignoreError,
                        this::hideRefreshLoading);
    }

    /**
     * Stores the count response in Preferences and posts event 401 with its id when the id is
     * present.
     */
    private static void saveAndNotify(final BaseResponse response) throws Exception {
        Preferences.setLastMessageCount(response);
        if (response.id != null) {
            RxBus.getInstance().post(401, response.id);
        }
    }

    private void hideRefreshLoading() throws Exception {
        eventBus.post(100, false);
    }

    private static void ignoreError(final Throwable throwable) throws Exception {

    }

}
