/*
 * Listener interfaces that this package's asynchronous helpers use to report results:
 * IntObjectCallback receives resultSuccess or resultFailure from the AppUtils senders,
 * BooleanMessageCallback gets a null message from checkLoginStatus, OnObjectFoundListener may
 * receive null from UserProfileLoader, and VoidCallback fires once all permissions are granted.
 * EmptyCallback declares no methods.
 */
package chat.aman.socialchatapp.Common;

import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserProfile;

public class Callbacks {
    public interface UserResultCallback {
        void onUserResult(boolean result, UserProfile profile);
    }

    public interface IntPairCallback {
        void onIntPairResult(int action, int position);
    }

    public interface IntObjectCallback {
        void onObjectResult(int code, Object result);
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface BooleanMessageCallback {
        void onResult(boolean result, String message);
    }

    public interface ItemChangeListener {
        void onItemAdded(int position);

        void onItemSelected(int position);

        void onItemChanged(int position);
    }

    public interface ItemResultCallback {
        void onItemResult(int option, MessageInfo message);
    }

    public interface OnObjectFoundListener {
        void onObjectFound(Object result);
    }

    public interface EmptyCallback {

    }

    public interface VoidCallback {
        void onDone();
    }
}
