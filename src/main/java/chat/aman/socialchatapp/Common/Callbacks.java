package chat.aman.socialchatapp.Common;

import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserProfile;

/**
 * Holds the listener interfaces used by the helpers in this package.
 */
public class Callbacks {
    public interface UserResultCallback {
        void onUserResult(boolean result, UserProfile profile);
    }

    public interface IntPairCallback {
        void onIntPairResult(int result1, int result2);
    }

    public interface IntObjectCallback {
        void onObjectResult(int type, Object result);
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface BooleanMessageCallback {
        void onResult(boolean result, String message);
    }

    public interface ItemChangeListener {
        void onItemAdded(int itemId);

        void onItemSelected(int itemId);

        void onItemChanged(int itemId);
    }

    public interface ItemResultCallback {
        void onItemResult(int itemId, MessageInfo itemData);
    }

    /**
     * The result is untyped, and callers cast it. UserProfileLoader passes a UserProfile,
     * ItemList, Address2 or null here.
     */
    public interface OnObjectFoundListener {
        void onObjectFound(Object s);
    }

    /**
     * Declares no methods.
     */
    public interface EmptyCallback {

    }

    public interface VoidCallback {
        void onDone();
    }
}
