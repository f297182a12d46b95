/*
 * Pairs the messages presenter, which sends text, with its view, which shows a chat under a
 * username or reports load and send failures, returning the unsent text with a send failure.
 */
package find.my.friends.ui.messages;

import find.my.friends.data.ChatMessage;
import find.my.friends.ui.ActionListener;
import find.my.friends.ui.ValueCallback;

import java.util.List;

public interface MessagesContract {
    interface MessagesPresenter extends ActionListener {

        void sendMessage(String text);

    }

    interface MessagesView extends ValueCallback<MessagesPresenter> {

        void showChat(String username, List<ChatMessage> messages);

        void showLoadError(String error);

        void showSendError(String text, String error);


    }
}
